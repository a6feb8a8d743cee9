/*
 * Turns a per-record content-type function into an index-based one by looking up the record at
 * that position.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.WebReceiptHistoryRecord

private class MoreReceiptsContentType(
    private val contentType: (WebReceiptHistoryRecord) -> Any?,
    private val items: List<WebReceiptHistoryRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
