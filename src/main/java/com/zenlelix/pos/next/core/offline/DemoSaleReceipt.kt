package com.zenlelix.pos.next.core.offline

import com.zenlelix.pos.next.core.pos.Satang

/**
 * One sale's receipt as shown and printed on the device. Amounts are in Satang, and createdAtMs is
 * epoch milliseconds.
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
