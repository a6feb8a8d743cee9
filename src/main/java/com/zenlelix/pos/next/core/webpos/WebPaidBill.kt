/*
 * Links a web order id to its sale receipt, which is never null here.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.offline.DemoSaleReceipt

data class WebPaidBill(
    val orderId: String,
    val receipt: DemoSaleReceipt,
)
