/*
 * Ignores its argument and always returns null.
 */
package com.zenlelix.pos.next.ui

internal object SalePanelNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
