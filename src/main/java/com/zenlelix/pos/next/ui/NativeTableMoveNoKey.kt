/*
 * A function that ignores its argument and always returns null.
 */
package com.zenlelix.pos.next.ui

object NativeTableMoveNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
