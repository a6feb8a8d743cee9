package com.zenlelix.pos.next.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenlelix.pos.next.core.webpos.WebSubscriptionSlip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickSubscriptionSlip(context: Context, uri: Uri, slipState: MutableState<WebSubscriptionSlip?>, errorState: MutableState<String?>, noticeState: MutableState<String>, languageState: State<String>) {
    errorState.value = null
    try {
        // File reading runs on the IO dispatcher, off the caller's thread.
        val slip = withContext(Dispatchers.IO) { context.contentResolver.readSubscriptionSlip(uri) }
        slipState.value = slip
        noticeState.value = tr(languageState, "เลือกสลิปแล้ว: ${slip.fileName}", "Selected slip: ${slip.fileName}", "ເລືອກສະລິບແລ້ວ: ${slip.fileName}")
    } catch (e: Exception) {
        // Failure also drops any earlier slip, so no stale slip stays selected beside the error.
        slipState.value = null
        errorState.value = e.message ?: "เลือกสลิปไม่สำเร็จ"
    }
}
