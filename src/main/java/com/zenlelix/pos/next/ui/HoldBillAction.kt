/*
 * Parks the current sale as a held bill by running StoreHeldBillWork on the IO dispatcher with the
 * snapshotted cart, discount and ids, then applying the result to Compose state. On success it
 * empties the cart, resets the discount, clears the active held id, starts a fresh bill id,
 * refreshes the held drafts and hides the cart. On failure it only sets a notice.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.NativeHeldBillStore
import com.zenlelix.pos.next.core.webpos.WebPosSession
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HoldBillAction(
    private val journal: LiveSaleJournal,
    private val session: WebPosSession,
    private val billIdSnapshot: String,
    private val heldIdSnapshot: String?,
    private val holdStore: NativeHeldBillStore,
    private val cartSnapshot: Map<String, Int>,
    private val discountSnapshot: PosDiscount,
    private val cart: SnapshotStateMap<String, Int>,
    private val discount: MutableState<PosDiscount>,
    private val activeHeldId: MutableState<String?>,
    private val activeBillId: MutableState<String>,
    private val heldDrafts: MutableState<List<NativeHeldBillStore.Draft>>,
    private val showCart: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val heldIoBusy: MutableState<Boolean>,
) {
    suspend fun run() {
        // StoreHeldBillWork.run wraps its work in runCatching, so a failed check or store error
        // comes back as a Result failure handled below instead of being thrown.
        withContext(Dispatchers.IO) {
            StoreHeldBillWork(
                journal = journal,
                session = session,
                billIdSnapshot = billIdSnapshot,
                heldIdSnapshot = heldIdSnapshot,
                holdStore = holdStore,
                cartSnapshot = cartSnapshot,
                discountSnapshot = discountSnapshot,
            ).run()
        }.onSuccess { (safeId, drafts) ->
            cart.clear()
            discount.value = PosDiscount()
            activeHeldId.value = null
            // A fresh random UUID keeps the next sale from reusing the id that was just held.
            activeBillId.value = UUID.randomUUID().toString()
            heldDrafts.value = drafts
            showCart.value = false
            // Only the first 8 characters of the held id are shown.
            notice.value = "พักรายการเรียบร้อย: ${safeId.take(8)}"
        }.onFailure { error ->
            notice.value = error.message ?: "พักบิลไม่ได้ กรุณาตรวจข้อมูลในเครื่อง"
        }
        // Runs after both branches, so the busy flag is released whether the hold succeeded or
        // failed.
        heldIoBusy.value = false
    }
}
