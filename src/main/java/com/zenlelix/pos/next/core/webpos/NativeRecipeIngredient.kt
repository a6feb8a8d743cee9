/*
 * Holds one recipe ingredient with its unit and the quantity used per item.
 */
package com.zenlelix.pos.next.core.webpos

data class NativeRecipeIngredient(
    val id: String,
    val name: String,
    val unit: String,
    val quantityPerItem: Double,
)
