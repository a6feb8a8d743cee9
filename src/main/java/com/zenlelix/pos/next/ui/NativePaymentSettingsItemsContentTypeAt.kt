/*
 * Maps a list index to a content type by applying the function to that item.
 */
package com.zenlelix.pos.next.ui

private class NativePaymentSettingsItemsContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
