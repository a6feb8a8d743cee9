/*
 * Checks on IO whether a held draft may be resumed, then writes its items, discount and ids into
 * shared Compose state. Any failed check or store error becomes a notice instead, leaving the cart
 * and selection unchanged.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.NativeHeldBillStore
import com.zenlelix.pos.next.core.webpos.WebPosSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Restore a held bill into the cart. Refused when the journal is missing, has
// unresolved sales, or already staged this bill's sale id. The checks and the
// held-bill list reload run on IO; the busy flag is cleared either way.
internal suspend fun restoreHeldBill(
    journal: LiveSaleJournal?,
    liveSession: WebPosSession,
    draft: NativeHeldBillStore.Draft,
    holdStore: NativeHeldBillStore,
    cart: SnapshotStateMap<String, Int>,
    discount: MutableState<PosDiscount>,
    activeBillId: MutableState<String>,
    activeHeldId: MutableState<String?>,
    heldDrafts: MutableState<List<NativeHeldBillStore.Draft>>,
    showHeldBills: MutableState<Boolean>,
    showCart: MutableState<Boolean>,
    notice: MutableState<String?>,
    heldIoBusy: MutableState<Boolean>,
) {
    val result =
        withContext(Dispatchers.IO) {
            runCatching {
                // A null journal yields null here too, so the check below rejects both that case
                // and a non-empty unresolved list.
                val unresolved = journal?.unresolved(liveSession)
                check(journal != null && unresolved != null && unresolved.isEmpty()) {
                    "มีบิลค้างตรวจสอบ ห้ามเรียกบิลพัก"
                }
                // A non-null stage result means this sale id was already staged; the check's
                // message becomes the notice shown.
                check(journal.stage(liveSession, draft.saleId) == null) {
                    "บิลพักนี้เคยส่งถึงเซิร์ฟเวอร์แล้ว ห้ามเรียกขายซ้ำ กรุณาตรวจ POS Web"
                }
                // This list becomes heldDrafts on success; if this throws, the restore fails with
                // no state changed.
                holdStore.all(liveSession)
            }
        }
    // These writes run after withContext returns, on the caller's context rather than IO.
    result
        .onSuccess { list ->
            cart.putAll(draft.items)
            discount.value = PosDiscount(draft.discountKind, draft.discountInput)
            activeBillId.value = draft.saleId
            activeHeldId.value = draft.id
            heldDrafts.value = list
            showHeldBills.value = false
            showCart.value = true
        }.onFailure { cause ->
            notice.value = cause.message ?: "เรียกบิลพักไม่สำเร็จ"
        }
    heldIoBusy.value = false
}
