/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package com.zenlelix.pos.next.ui

private class ItemKeyAdapter(val key: (Any?) -> Any?, val items: List<Any>) :
    (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
