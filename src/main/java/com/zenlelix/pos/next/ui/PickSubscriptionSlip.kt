package com.zenlelix.pos.next.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.zenlelix.pos.next.core.webpos.WebSubscriptionSlip

internal fun pickSubscriptionSlip(context: Context, uri: Uri): WebSubscriptionSlip {
    val resolver = context.contentResolver
    val contentType = resolver.getType(uri).orEmpty()
    require(contentType in setOf("image/jpeg", "image/png", "image/webp")) { "รองรับเฉพาะ JPG, PNG หรือ WebP" }
    var fileName = "subscription-slip"
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) fileName = cursor.getString(0)?.take(120).orEmpty().ifBlank { fileName }
    }
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("อ่านไฟล์สลิปไม่ได้")
    // The upper bound is 4 * 1024 * 1024 = 4,194,304 bytes; an empty file is also rejected.
    require(bytes.isNotEmpty() && bytes.size <= 4 * 1024 * 1024) { "สลิปต้องมีขนาดไม่เกิน 4 MB" }
    return WebSubscriptionSlip(fileName, contentType, bytes)
}
