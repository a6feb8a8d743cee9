/*
 * Returns null for every item, so all items share one content type.
 */
package com.zenlelix.pos.next.ui

object NativeCatalogNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
