/*
 * Adapts an item-based content-type function to take a list index instead.
 */
package com.zenlelix.pos.next.ui

class NativeCatalogItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
