/*
 * Reconciles pending live sales with the server for a verified session, then clears settled local
 * held bills and moves the UI to its next step. Busy is set and the error cleared at the start,
 * and busy is cleared in finally whatever happens. If the report still lists remaining sales, or
 * reconciliation throws, the step becomes "review"; otherwise the catalog is refreshed. Held-bill
 * cleanup runs inside runCatching, so a failure there is only logged and the rest still runs.
 */
package com.zenlelix.pos.next.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.offline.DemoSaleReceipt
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.LiveSaleReconciler
import com.zenlelix.pos.next.core.webpos.NativeHeldBillStore
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosProduct
import com.zenlelix.pos.next.core.webpos.WebPosSession
import java.util.UUID

internal suspend fun reconcileLiveSale(
    reconciler: LiveSaleReconciler,
    verified: WebPosSession,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    heldBillStore: NativeHeldBillStore,
    takeaway: TakeawayWorkspace,
    journal: LiveSaleJournal,
    recoveredReceipt: MutableState<DemoSaleReceipt?>,
    unresolved: MutableState<String>,
    client: WebPosClient,
    sessionState: MutableState<WebPosSession?>,
    step: MutableState<String>,
    catalog: MutableState<List<WebPosProduct>>,
    mediaPending: MutableState<List<WebPosProduct>>,
) {
    busy.value = true; error.value = null
    try {
        val report = reconciler.reconcile(verified)
        // Drop local held bills the server has already settled; reset the workspace if the active one was among them.
        runCatching {
            // A held bill counts as settled when the journal stage for its sale id is "confirmed"
            // or "resolved_cancelled"; bills at any other stage are kept.
            val resolved = heldBillStore.all(verified).filter { journal.stage(verified, it.saleId) in setOf("confirmed", "resolved_cancelled") }
            resolved.forEach { heldBillStore.remove(verified, it.id) }
            // If the bill open in the takeaway workspace was removed, the cart, discount, payment
            // and cart panel are reset and a new random bill id is issued, so later edits don't
            // target a removed bill.
            if (resolved.any { it.id == takeaway.activeHeldId.value }) { takeaway.cart.clear(); takeaway.discount.value = PosDiscount(); takeaway.activeHeldId.value = null; takeaway.activeBillId.value = UUID.randomUUID().toString(); takeaway.showCart.value = false; takeaway.payment.value = null }
        }.onFailure { Log.e("ZenleLix", "Could not clean up resolved local held bill", it) }
        // Only the last recovered receipt is shown; it is null when none were recovered.
        recoveredReceipt.value = report.recoveredReceipts.lastOrNull()
        // Notes are joined one per line; if the result is blank, a fixed Thai message is shown
        // instead.
        unresolved.value = report.notes.joinToString("\n").ifBlank { "ตรวจสอบบิลค้างกับ Server แล้ว" }
        if (report.remaining.isNotEmpty()) step.value = "review" else refreshCatalog(client, busy, error, sessionState, step, journal, unresolved, catalog, mediaPending, verified)
    } catch (exception: Exception) { unresolved.value = "Reconcile ไม่สำเร็จ: ${(exception.message ?: "กรุณาตรวจสอบเครือข่าย").take(100)}"; step.value = "review" } finally { busy.value = false }
}
