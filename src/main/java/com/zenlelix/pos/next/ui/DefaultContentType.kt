/*
 * Supplies a content-type function that returns null for every item.
 */
package com.zenlelix.pos.next.ui

@get:JvmName("DefaultContentType")
internal val DefaultContentType: (Any?) -> Any? = { null }
