/*
 * Describes one ordered product on a dining bill, priced per unit in Satang.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang

data class WebDiningLine(
    val productId: String,
    val name: String,
    val quantity: Int,
    val unitPrice: Satang,
    val notes: String?,
    val hasCustomMetadata: Boolean,
)
