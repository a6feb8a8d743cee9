package com.zenlelix.pos.next.ui

/**
 * Always returns null, so every item gets the same content type.
 */
object NativeCatalogNullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
