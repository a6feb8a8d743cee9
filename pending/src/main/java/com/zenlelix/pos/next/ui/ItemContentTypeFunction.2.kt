package com.zenlelix.pos.next.ui

private class ItemContentTypeFunction(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Index must be valid for items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
