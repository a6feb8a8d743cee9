/*
 * Describes one web POS catalog item, with both prices held as Satang values.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang

data class WebPosProduct(
    val id: String,
    val name: String,
    val sku: String,
    val category: String,
    val price: Satang,
    val imageUrl: String? = null,
    val specialPrice: Satang? = null
)
