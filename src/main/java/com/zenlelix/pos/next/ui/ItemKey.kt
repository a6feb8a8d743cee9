/*
 * Maps a list index to its item's key through the given function.
 */
package com.zenlelix.pos.next.ui

private class ItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
