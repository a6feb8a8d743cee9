/*
 * A function that ignores its argument and always returns null.
 */
package com.zenlelix.pos.next.ui

object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
