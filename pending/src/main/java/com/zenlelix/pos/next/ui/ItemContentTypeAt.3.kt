package com.zenlelix.pos.next.ui

/**
 * Looks up the row at index i and returns its content type, which may be null.
 */
internal class ItemContentTypeAt(private val type: (Any?) -> Any?, private val rows: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? = type(rows[i]) }
