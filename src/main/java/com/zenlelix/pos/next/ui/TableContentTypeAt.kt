/*
 * Adapts an item-based content-type lambda into an index lookup over items.
 */
package com.zenlelix.pos.next.ui

internal class TableContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
