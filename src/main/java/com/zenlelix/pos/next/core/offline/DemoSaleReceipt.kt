package com.zenlelix.pos.next.core.offline

import com.zenlelix.pos.next.core.pos.Satang

/**
 * One sale's receipt as shown and printed on the device. Amounts are in Satang, and createdAtMs is
 * epoch milliseconds. The order of the first sixteen parameters is fixed, because callers pass some
 * of them by position (the paid flag 11th, the table name 16th).
 */
data class DemoSaleReceipt(
    val orderId: String,
    val orderNo: String,
    val createdAtMs: Long,
    val branchName: String,
    val deviceCode: String,
    val orderTypeLabel: String,
    val lines: List<DemoReceiptLine>,
    val total: Satang,
    val received: Satang,
    val change: Satang,
    val isPaid: Boolean,
    val storeName: String,
    val companyAddress: String? = null,
    val contactPhone: String? = null,
    val cashierName: String,
    val tableName: String?,
    val paymentMethod: String,
    val discount: Satang,
    val subtotal: Satang?,
)
