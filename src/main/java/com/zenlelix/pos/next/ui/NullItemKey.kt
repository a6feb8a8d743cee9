/*
 * A function object that maps any argument, including null, to null.
 */
package com.zenlelix.pos.next.ui

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(unused: Any?): Nothing? = null
}
