/*
 * A content-type function that returns null for every item it is given.
 */
package com.zenlelix.pos.next.ui

internal object NativeDiningOrderNullContentType : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
