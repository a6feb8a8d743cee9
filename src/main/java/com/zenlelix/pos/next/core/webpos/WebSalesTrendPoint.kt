/*
 * One trend point: key, label, net sales and receipt count.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang

data class WebSalesTrendPoint(
    val key: String,
    val label: String,
    val netSales: Satang,
    val receiptCount: Int
)
