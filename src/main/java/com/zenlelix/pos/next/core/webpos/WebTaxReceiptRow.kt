/*
 * Holds one receipt row with its order, totals and tax invoice link.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang

/**
 * Both totals use Satang, while invoice number, profile id and issue time may be null.
 */
data class WebTaxReceiptRow(
    val id: String,
    val orderNo: String,
    val customerName: String,
    val total: Satang,
    val taxTotal: Satang,
    val createdAt: String,
    val invoiceNo: String?,
    val invoiceProfileId: String?,
    val issuedAt: String?,
)
