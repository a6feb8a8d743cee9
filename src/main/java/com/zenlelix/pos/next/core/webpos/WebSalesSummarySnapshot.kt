/*
 * Holds one sales summary: Satang totals, receipt count, best sellers and trend points.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang

/**
 * Omitted card totals default to zero and omitted trends to an empty list.
 */
data class WebSalesSummarySnapshot(
    val currencyCode: String,
    val grossSales: Satang,
    val netSales: Satang,
    val receiptCount: Int,
    val cashTotal: Satang,
    val transferTotal: Satang,
    val cardTotal: Satang = Satang.ZERO,
    val discountTotal: Satang,
    val taxTotal: Satang,
    val cancelledTotal: Satang,
    val averageReceipt: Satang,
    val bestSelling: List<WebBestSellingProduct>,
    val trend: List<WebSalesTrendPoint> = emptyList()
)
