package com.zenlelix.pos.next.ui

/**
 * The index must lie within items, or the list lookup throws.
 */
private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
