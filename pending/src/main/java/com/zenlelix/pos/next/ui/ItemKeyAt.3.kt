package com.zenlelix.pos.next.ui

/**
 * Turns a per-row key function into an index lookup; i must be a valid index into rows.
 */
internal class ItemKeyAt(private val key: (Any?) -> Any, private val rows: List<Any?>) : (Int) -> Any { override fun invoke(i: Int): Any = key(rows[i]) }
