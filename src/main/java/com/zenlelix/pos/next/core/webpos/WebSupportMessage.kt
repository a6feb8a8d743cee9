/*
 * One support message with sender details, body text and timestamp string.
 */
package com.zenlelix.pos.next.core.webpos

data class WebSupportMessage(
    val id: String,
    val senderType: String,
    val senderName: String,
    val senderRole: String?,
    val body: String,
    val createdAt: String
)
