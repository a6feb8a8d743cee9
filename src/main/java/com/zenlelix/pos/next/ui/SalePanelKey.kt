/*
 * Maps a list index to a key by applying the key function to that product.
 */
package com.zenlelix.pos.next.ui

internal class SalePanelKey(
    private val key: (PreviewProduct) -> Any,
    private val items: List<PreviewProduct>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key.invoke(items[index])
}
