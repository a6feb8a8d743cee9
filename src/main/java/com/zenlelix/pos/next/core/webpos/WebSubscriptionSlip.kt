/*
 * Holds one named file as its MIME type and raw bytes.
 */
package com.zenlelix.pos.next.core.webpos

data class WebSubscriptionSlip(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)
