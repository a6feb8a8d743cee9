/*
 * Carries one catalog product, with its price held as text, not a number.
 */
package com.zenlelix.pos.next.auth

data class NativeCatalogItem(
    val id: String,
    val name: String,
    val sku: String,
    val priceBaht: String,
    val branchId: String,
)
