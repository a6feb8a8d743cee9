/*
 * Turns a per-item content-type function into an index-based one by fetching the item at each
 * index first.
 */
package com.zenlelix.pos.next.ui

class MobilePosSaleGridContentType(
    private val contentType: Function1<DemoMenuItem, Any?>,
    private val items: List<DemoMenuItem>
) : Function1<Int, Any?> {
override operator fun invoke(idx: Int): Any? {
            return contentType(items[idx])
        }
}
