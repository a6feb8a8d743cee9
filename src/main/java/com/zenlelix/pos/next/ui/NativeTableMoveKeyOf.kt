/*
 * Adapts a per-item key function into an index-based lookup over a fixed list.
 */
package com.zenlelix.pos.next.ui

class NativeTableMoveKeyOf(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
