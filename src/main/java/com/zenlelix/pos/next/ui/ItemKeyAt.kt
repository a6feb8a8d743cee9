/*
 * Turns a per-item key function into a per-index one that reads the list.
 */
package com.zenlelix.pos.next.ui

internal fun <T> ItemKeyAt(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { index -> key(items[index]) }
