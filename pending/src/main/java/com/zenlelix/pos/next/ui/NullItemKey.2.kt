package com.zenlelix.pos.next.ui

/**
 * Ignores its argument and returns null for every item, including null.
 */
private object NullItemKey : (Any?) -> Any? {

    override fun invoke(it: Any?): Any? = null
}
