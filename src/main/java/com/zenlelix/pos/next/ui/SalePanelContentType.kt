/*
 * Maps a list index to that product's content type through the supplied function.
 */
package com.zenlelix.pos.next.ui

internal class SalePanelContentType(
    private val contentType: (PreviewProduct) -> Any?,
    private val items: List<PreviewProduct>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
