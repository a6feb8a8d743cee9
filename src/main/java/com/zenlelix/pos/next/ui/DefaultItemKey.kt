/*
 * A key function that returns null for every item, whatever it is.
 */
package com.zenlelix.pos.next.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
