/*
 * Models one receipt line, with optional cart, choice and note data.
 */
package com.zenlelix.pos.next.core.offline

import com.zenlelix.pos.next.core.pos.Satang

data class DemoReceiptLine(
    val productId: String,
    val name: String,
    val quantity: Int,
    val unitPrice: Satang,
    val cartLineId: String? = null,
    val nativeChoiceJson: String? = null,
    val notes: String? = null,
) {
    /**
     * Computed on each read, so it always follows unitPrice and quantity.
     */
    val amount: Satang
        get() = unitPrice * quantity
}
