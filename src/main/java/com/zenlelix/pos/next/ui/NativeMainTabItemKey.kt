package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.WebPosProduct

/** Maps a lazy list index to the key of the product at that index. */
class NativeMainTabItemKey(
    private val key: (WebPosProduct) -> Any,
    private val items: List<WebPosProduct>
) : (Int) -> Any {
    /**
     * The index must lie within items. The key lambda must give each product a distinct key, since
     * lazy lists reject duplicates.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
