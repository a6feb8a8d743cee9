/*
 * Saves the order and kitchen policy held in policyState, together with the QR-ordering and
 * kitchen-printing flags, through the client. On success it replaces the state with the policy the
 * client returns and sets a fixed notice. On any exception it writes an error message instead, and
 * it clears busyState in every case.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebOrderKitchenPolicy
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal suspend fun saveOrderKitchenSettings(
    client: WebPosClient,
    session: WebPosSession,
    canQrOrdering: Boolean,
    canKitchenPrinting: Boolean,
    policyState: MutableState<WebOrderKitchenPolicy?>,
    noticeState: MutableState<String>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        // The !! throws when policyState holds null, and the catch below turns that into an error
        // message.
        val saved = client.saveOrderKitchenPolicy(
            session,
            policyState.value!!,
            canQrOrdering,
            canKitchenPrinting,
        )
        policyState.value = saved
        noticeState.value = "บันทึกการแจ้งเตือนออเดอร์และครัวแล้ว"
    } catch (error: Exception) {
        // Uses the WebPosApiException code when the exception is one, otherwise its message, or
        // nothing when the message is null.
        errorState.value =
            "บันทึกไม่สำเร็จ: ${(error as? WebPosApiException)?.code ?: error.message.orEmpty()}"
    } finally {
        // Runs after success and failure alike, so busyState always ends false.
        busyState.value = false
    }
}
