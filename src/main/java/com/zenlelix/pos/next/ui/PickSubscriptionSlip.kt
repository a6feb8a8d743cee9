/*
 * Reads the image behind a content URI into a WebSubscriptionSlip, accepting only JPEG, PNG or
 * WebP up to 4 MB. The suspend overloads run that blocking read on Dispatchers.IO and store either
 * the slip or the failure message in Compose state, clearing the slip on any failure.
 */
package com.zenlelix.pos.next.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenlelix.pos.next.core.webpos.WebSubscriptionSlip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun pickSubscriptionSlip(context: Context, uri: Uri): WebSubscriptionSlip {
    val resolver = context.contentResolver
    val contentType = resolver.getType(uri).orEmpty()
    // The type comes from the resolver, not the file name, so a null type becomes empty and fails
    // this check.
    require(contentType in setOf("image/jpeg", "image/png", "image/webp")) { "รองรับเฉพาะ JPG, PNG หรือ WebP" }
    var fileName = "subscription-slip"
    // The default name stays if the query returns null, finds no row or gives a blank name, and
    // longer names are cut to 120 characters.
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) fileName = cursor.getString(0)?.take(120).orEmpty().ifBlank { fileName }
    }
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("อ่านไฟล์สลิปไม่ได้")
    // The limit is 4 * 1024 * 1024 = 4,194,304 bytes, and an empty stream fails as well.
    require(bytes.isNotEmpty() && bytes.size <= 4 * 1024 * 1024) { "สลิปต้องมีขนาดไม่เกิน 4 MB" }
    return WebSubscriptionSlip(fileName, contentType, bytes)
}

suspend fun pickSubscriptionSlip(
    context: Context,
    uri: Uri,
    pendingSlip: MutableState<WebSubscriptionSlip?>,
    slipError: MutableState<String?>,
): Unit {
    try {
        pendingSlip.value = withContext(Dispatchers.IO) { pickSubscriptionSlip(context, uri) }
        slipError.value = null
    } catch (expected: Exception) {
        pendingSlip.value = null
        slipError.value = expected.message ?: "เลือกสลิปไม่สำเร็จ"
    }
}

internal suspend fun pickSubscriptionSlip(context: Context, uri: Uri, slipState: MutableState<WebSubscriptionSlip?>, errorState: MutableState<String?>, noticeState: MutableState<String?>, languageState: State<String>) {
    // The error is cleared up front, so a successful pick shows no earlier message.
    errorState.value = null
    try {
        val slip = withContext(Dispatchers.IO) { pickSubscriptionSlip(context, uri) }
        slipState.value = slip
        noticeState.value = tr(languageState, "เลือกสลิปแล้ว: ${slip.fileName}", "Selected slip: ${slip.fileName}", "ເລືອກສະລິບແລ້ວ: ${slip.fileName}")
    } catch (e: Exception) {
        slipState.value = null
        errorState.value = e.message ?: "เลือกสลิปไม่สำเร็จ"
    }
}
