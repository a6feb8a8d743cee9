package com.zenlelix.pos.next.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

suspend fun pickLogo(context: Context, uri: Uri, logoUrl: MutableState<String>, logoPreview: MutableState<Bitmap?>, notice: MutableState<String>, error: MutableState<String>, logoBusy: MutableState<Boolean>) {
    try {
        // A failed resize leaves logoUrl and the preview untouched.
        val dataUrl = resizeStoreLogo(context, uri)
        logoUrl.value = dataUrl
        // A decode failure here still leaves logoUrl holding the new data URL.
        logoPreview.value = decodeDataImage(dataUrl)
        notice.value = "เตรียมโลโก้แล้ว กดบันทึกเพื่อใช้กับ StoreDesk และใบเสร็จ"
    } catch (e: Exception) {
        error.value = e.message ?: "อ่านรูปโลโก้ไม่สำเร็จ"
    } finally {
        // The busy flag is cleared however the load ends.
        logoBusy.value = false
    }
}
