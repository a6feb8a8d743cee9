/*
 * One past order's number, status, Long creation time, payment method names and its
 * DemoSaleReceipt.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.offline.DemoSaleReceipt

data class WebReceiptHistoryRecord(
    val orderId: String,
    val orderNo: String,
    val status: String,
    val createdAtMs: Long,
    val paymentMethods: List<String>,
    val receipt: DemoSaleReceipt,
)
