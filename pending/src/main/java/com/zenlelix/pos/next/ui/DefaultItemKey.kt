package com.zenlelix.pos.next.ui

/**
 * Returns null for every argument, including null.
 */
private object DefaultItemKey : (Any?) -> Nothing? { override fun invoke(ignored: Any?) = null }
