/*
 * Turns an image picked by content URI into a WebSubscriptionSlip, checking its MIME type, taking
 * a display name and loading then size-checking the bytes.
 */
package com.zenlelix.pos.next.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import com.zenlelix.pos.next.core.webpos.WebSubscriptionSlip

private suspend fun Context.pickSlip(uri: Uri): WebSubscriptionSlip {
    val mimeType = contentResolver.getType(uri).orEmpty()
    // A null type becomes empty, so it fails this require with IllegalArgumentException.
    require(mimeType in setOf("image/jpeg", "image/png", "image/webp")) { "รองรับเฉพาะ JPG, PNG หรือ WebP" }
    // The name is cut to 120 characters; a failed query, no row or a blank name gives the default.
    val fileName =
        contentResolver
            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getString(0)?.take(120).orEmpty()
                } else {
                    ""
                }
            }
            .orEmpty()
            .ifBlank { "subscription-slip" }
    val bytes =
        contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("อ่านไฟล์สลิปไม่ได้")
    // The limit is 4 * 1024 * 1024 = 4,194,304 bytes; an empty file also fails.
    require(bytes.isNotEmpty() && bytes.size <= 4 * 1024 * 1024) { "สลิปต้องมีขนาดไม่เกิน 4 MB" }
    return WebSubscriptionSlip(fileName = fileName, mimeType = mimeType, bytes = bytes)
}
