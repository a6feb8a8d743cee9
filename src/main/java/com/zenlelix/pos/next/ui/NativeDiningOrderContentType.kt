/*
 * Turns a content-type function that takes an item into one that takes an index, by looking the
 * item up in items.
 */
package com.zenlelix.pos.next.ui

internal class NativeDiningOrderContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
