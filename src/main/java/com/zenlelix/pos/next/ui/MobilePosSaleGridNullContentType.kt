package com.zenlelix.pos.next.ui

// Default content type: every grid item reports the same (null) type.
object MobilePosSaleGridNullContentType : Function1<Any?, Nothing?> {
/**
 * The item is ignored, so the result never depends on it.
 */
override operator fun invoke(item: Any?): Nothing? {
    return null
}
}
