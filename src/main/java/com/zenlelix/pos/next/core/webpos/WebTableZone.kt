/*
 * Immutable value with three strings; data-class equality compares all of them.
 */
package com.zenlelix.pos.next.core.webpos

data class WebTableZone(
    val id: String,
    val name: String,
    val color: String
)
