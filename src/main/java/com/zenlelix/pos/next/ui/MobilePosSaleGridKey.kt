/*
 * Turns a per-item key function into an index-based one for lazy grid item keys.
 */
package com.zenlelix.pos.next.ui

class MobilePosSaleGridKey(
    private val key: Function1<DemoMenuItem, Any>,
    private val items: List<DemoMenuItem>
) : Function1<Int, Any> {
override operator fun invoke(idx: Int): Any {
        return key(items[idx])
    }
}
