/*
 * Performs the blocking part of holding a bill and returns the outcome as a Result. It refuses
 * when the journal has unresolved entries for the session or already holds a stage for this bill
 * id. Otherwise it writes the cart and discount to the held-bill store and returns the held id
 * with the full draft list. HoldBillAction shows any failure message as its notice.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.NativeHeldBillStore
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal class StoreHeldBillWork(
    private val journal: LiveSaleJournal,
    private val session: WebPosSession,
    private val billIdSnapshot: String,
    private val heldIdSnapshot: String?,
    private val holdStore: NativeHeldBillStore,
    private val cartSnapshot: Map<String, Int>,
    private val discountSnapshot: PosDiscount,
) {
    /**
     * Each check throws IllegalStateException carrying the lambda's message, which runCatching
     * turns into the failure.
     */
    fun run(): Result<Pair<String, List<NativeHeldBillStore.Draft>>> = runCatching {
        check(journal.unresolved(session).isEmpty()) { "มีบิลที่ต้อง Reconcile ก่อนพักบิล" }
        check(journal.stage(session, billIdSnapshot) == null) {
            "รหัสบิลนี้เคยส่งเซิร์ฟเวอร์แล้ว ห้ามพักและส่งซ้ำ"
        }
        // An already held bill is updated in place, otherwise a new held bill is created
        val nextHeldId = heldIdSnapshot?.also { id ->
            holdStore.update(
                session,
                id,
                cartSnapshot,
                discountSnapshot.kind,
                discountSnapshot.input,
            )
        } ?: holdStore.hold(
            session,
            billIdSnapshot,
            cartSnapshot,
            discountSnapshot.kind,
            discountSnapshot.input,
        ).id
        // The draft list is read after the write, so it includes the bill just stored.
        nextHeldId to holdStore.all(session)
    }
}
