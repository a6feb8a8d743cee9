package com.zenlelix.pos.next.ui

/**
 * Returns null for every item and ignores the item itself.
 */
private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
