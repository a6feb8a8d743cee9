/*
 * Asks the client to confirm that a pending kitchen order was dispatched, then records the outcome
 * in the draft and the error state.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal suspend fun sendDiningKitchenDispatch(
    client: WebPosClient,
    session: WebPosSession,
    pendingId: String,
    draft: DiningDraft,
    error: MutableState<String?>,
) {
    try {
        val kitchenError = client.ensureDiningKitchenDispatch(session, pendingId)
        // The pending id stays only while the kitchen reports an error.
        draft.pendingKitchenOrderId = pendingId.takeIf { kitchenError != null }
        // A null result clears any earlier error message.
        error.value = kitchenError
    } catch (e: Exception) {
        // The pending id keeps its previous value when the call throws.
        error.value = "ยังยืนยันการส่งครัวไม่ได้ ตรวจบิลใน ZenleLix หลักก่อนส่งซ้ำ"
    } finally {
        // Runs in every outcome, so edit actions that check draft.busy are not left blocked.
        draft.busy = false
    }
}
