/*
 * Cancels the unsent takeaway cart after a PIN-approved server call, then resets the Compose state
 * that holds that bill. It refuses to go on unless the live journal exists and reports nothing
 * unresolved for the session. It then asks the client to approve the cancellation, removes any
 * held copy of the bill, and clears the cart, selections, prices and discount. Any failure other
 * than coroutine cancellation becomes a shortened message in saveError, and saving is set to false
 * on every exit.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.NativeHeldBillStore
import com.zenlelix.pos.next.core.webpos.NativeMenuSelection
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cancelTakeawayDraft(
    liveClient: WebPosClient,
    liveSession: WebPosSession,
    draftId: String,
    pin: String,
    cart: SnapshotStateMap<String, Int>,
    configuredSelections: SnapshotStateMap<String, NativeMenuSelection>,
    configuredPrices: SnapshotStateMap<String, Long>,
    liveJournal: LiveSaleJournal?,
    activeHeldId: MutableState<String?>,
    holdStore: NativeHeldBillStore,
    heldDrafts: MutableState<List<NativeHeldBillStore.Draft>>,
    discount: MutableState<PosDiscount>,
    activeBillId: MutableState<String>,
    showCancelBillConfirm: MutableState<Boolean>,
    showCart: MutableState<Boolean>,
    notice: MutableState<String?>,
    saveError: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            // The != true test also stops when liveJournal is null, because the chain then yields
            // null rather than false.
            if (liveJournal?.unresolved(liveSession)?.isEmpty() != true) {
                error("มีรายการที่ยังไม่ได้ตรวจสอบผลบิล ห้ามล้างตะกร้า")
            }
        }
        liveClient.approveTakeawayDraftCancellation(liveSession, draftId, pin)
        val heldId = activeHeldId.value
        if (heldId != null) {
            val drafts = withContext(Dispatchers.IO) {
                holdStore.remove(liveSession, heldId)
                holdStore.all(liveSession)
            }
            activeHeldId.value = null
            heldDrafts.value = drafts
        }
        cart.clear()
        configuredSelections.clear()
        configuredPrices.clear()
        discount.value = PosDiscount()
        activeBillId.value = UUID.randomUUID().toString()
        showCancelBillConfirm.value = false
        showCart.value = false
        notice.value = "ยกเลิกตะกร้าที่ยังไม่ส่งแล้ว"
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failed cancel.
        throw error
    } catch (error: Exception) {
        // Falls back to a fixed message when the exception has none, and take(90) caps the text
        // length.
        saveError.value = "ยกเลิกไม่สำเร็จ: " + (error.message ?: "PIN หรือสิทธิ์ไม่ถูกต้อง").take(90)
    } finally {
        saving.value = false
    }
}
