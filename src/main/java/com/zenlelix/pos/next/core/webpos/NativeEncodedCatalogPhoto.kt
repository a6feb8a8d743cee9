/*
 * Carries encoded display and thumbnail image bytes with each one's pixel size.
 */
package com.zenlelix.pos.next.core.webpos

data class NativeEncodedCatalogPhoto(
    val display: ByteArray,
    val displayWidth: Int,
    val displayHeight: Int,
    val thumbnail: ByteArray,
    val thumbnailWidth: Int,
    val thumbnailHeight: Int
)
