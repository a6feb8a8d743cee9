package com.zenlelix.pos.next.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

internal suspend fun pickQrImage(
    context: Context,
    uri: Uri,
    qrImageUrl: MutableState<String?>,
    qrPreview: MutableState<Bitmap?>,
    qrMode: MutableState<String>,
    formError: MutableState<String?>,
    qrBusy: MutableState<Boolean>,
) {
    try {
        val url = resizePaymentQr(context, uri)
        qrImageUrl.value = url
        qrPreview.value = decodePaymentQrData(url)
        // Mode switches only after the upload URL and preview both succeed.
        qrMode.value = "qr_image"
    } catch (exception: Exception) {
        formError.value = exception.message ?: "อ่านรูป QR ไม่สำเร็จ"
    } finally {
        // Runs on success and on failure, so the busy flag is always cleared.
        qrBusy.value = false
    }
}
