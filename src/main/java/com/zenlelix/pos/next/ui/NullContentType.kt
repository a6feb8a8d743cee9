/*
 * Maps any item, including null, to a null result.
 */
package com.zenlelix.pos.next.ui

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
