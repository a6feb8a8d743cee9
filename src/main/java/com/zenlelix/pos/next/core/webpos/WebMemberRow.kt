/*
 * One member's contact details, points and stamp counts, with update time kept as text.
 */
package com.zenlelix.pos.next.core.webpos

data class WebMemberRow(
    val id: String,
    val name: String,
    val phone: String,
    val email: String,
    val points: Int,
    val stamps: Int,
    val updatedAt: String,
)
