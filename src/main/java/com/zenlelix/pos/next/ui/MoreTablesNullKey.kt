package com.zenlelix.pos.next.ui

/**
 * Maps every item to null, whatever the item is.
 */
internal object MoreTablesNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
