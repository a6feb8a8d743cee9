package com.zenlelix.pos.next.ui

/**
 * Returns null for every item, so all items report the same content type.
 */
private object NoContentType : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}
