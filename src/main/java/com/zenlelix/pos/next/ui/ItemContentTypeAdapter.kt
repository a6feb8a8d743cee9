/*
 * Turns a per-item content-type lambda into a lookup by list index.
 */
package com.zenlelix.pos.next.ui

private class ItemContentTypeAdapter(val contentType: (Any?) -> Any?, val items: List<Any>) :
    (Int) -> Any? {

    override fun invoke(index: Int): Any? =
        contentType(items[index])
    }
