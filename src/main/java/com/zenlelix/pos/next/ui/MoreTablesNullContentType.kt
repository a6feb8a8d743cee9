/*
 * Content-type lambda that ignores its item and always returns null.
 */
package com.zenlelix.pos.next.ui

internal object MoreTablesNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
