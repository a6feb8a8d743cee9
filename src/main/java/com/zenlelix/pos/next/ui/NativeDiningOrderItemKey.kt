/*
 * Turns a key function that takes an item into one that takes an index, by looking the item up in
 * items.
 */
package com.zenlelix.pos.next.ui

internal class NativeDiningOrderItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
