/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed list.
 */
package com.zenlelix.pos.next.ui

class NativeTableMoveContentTypeOf(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
