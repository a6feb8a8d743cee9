/*
 * Turns a per-item content-type function into a per-index one that reads the list.
 */
package com.zenlelix.pos.next.ui

internal fun <T> ItemContentTypeAt(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
