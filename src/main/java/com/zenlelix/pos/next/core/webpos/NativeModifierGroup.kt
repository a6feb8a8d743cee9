/*
 * Groups named modifier options under selection limits and a required flag.
 */
package com.zenlelix.pos.next.core.webpos

data class NativeModifierGroup(
    val id: String,
    val name: String,
    val selectionType: String,
    val required: Boolean,
    val minSelect: Int,
    val maxSelect: Int,
    val options: List<NativeModifierOption>,
)
