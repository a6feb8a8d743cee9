/*
 * A page of receipt history records with page, size and total counts.
 */
package com.zenlelix.pos.next.core.webpos

data class WebReceiptHistory(
    val records: List<WebReceiptHistoryRecord>,
    val page: Int,
    val pageSize: Int,
    val total: Int,
    val totalPages: Int,
)
