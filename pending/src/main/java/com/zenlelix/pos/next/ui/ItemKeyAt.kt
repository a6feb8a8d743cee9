package com.zenlelix.pos.next.ui

/**
 * The index must lie within items, or the list lookup throws.
 */
private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
