/*
 * Looks up the item at an index and returns its non-null key.
 */
package com.zenlelix.pos.next.ui

private class NativePaymentSettingsItemsKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
