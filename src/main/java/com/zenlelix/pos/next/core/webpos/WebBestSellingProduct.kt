/*
 * Carries one product's sold quantity, which may be fractional, and its gross and net sales
 * amounts in Satang.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang

data class WebBestSellingProduct(
    val productId: String,
    val productName: String,
    val category: String,
    val quantitySold: Double,
    val grossAmount: Satang,
    val netAmount: Satang,
)
