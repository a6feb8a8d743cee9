package com.zenlelix.pos.next.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebSubscriptionSlip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickSubscriptionSlip(
    context: Context,
    uri: Uri?,
    pendingSlip: MutableState<WebSubscriptionSlip?>,
    slipError: MutableState<String?>,
): Unit {
    try {
        // The read runs on the IO dispatcher, and state changes only after it succeeds.
        pendingSlip.value = withContext(Dispatchers.IO) { readSubscriptionSlip(context, uri) }
        slipError.value = null
    } catch (expected: Exception) {
        // A failed pick clears any earlier slip, so an error never shows beside an old slip.
        pendingSlip.value = null
        slipError.value = expected.message ?: "เลือกสลิปไม่สำเร็จ"
    }
}
