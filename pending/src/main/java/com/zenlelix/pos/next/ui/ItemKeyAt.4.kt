package com.zenlelix.pos.next.ui

/**
 * Adapts a per-item key to index form; keys must be unique.
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
