package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.WebPosProduct

/** Maps a lazy list index to the content type of the product at that index. */
class NativeMainTabContentType(
    private val contentType: (WebPosProduct) -> Any?,
    private val items: List<WebPosProduct>
) : (Int) -> Any? {
    /**
     * A null content type is allowed. Items that share a type can reuse each other's compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
