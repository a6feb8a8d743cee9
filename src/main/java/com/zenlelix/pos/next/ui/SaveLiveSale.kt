/*
 * Runs one live cash or bank-transfer sale from start to finish. It journals the bill locally,
 * creates a takeaway order on the server, pays that order, confirms the journal entry, and then
 * resets the Compose state for the next bill. A 4xx refusal that arrives before any order id is
 * journaled is settled as cancelled, and the cart is kept. Any other failure leaves the bill for
 * review, with a message that forbids selling it again. billId serves as the attempt id for both
 * remote calls and as the journal key.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zenlelix.pos.next.core.offline.DemoReceiptLine
import com.zenlelix.pos.next.core.offline.DemoSaleReceipt
import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.print.NativePrintRuntime
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.NativeHeldBillStore
import com.zenlelix.pos.next.core.webpos.NativeMenuSelection
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Every flag here is a state holder owned by the caller. The finally block resets saving and
 * paymentFeedback on every exit, including cancellation and the early return on rejection.
 */
internal suspend fun saveLiveSale(
    liveClient: WebPosClient,
    liveSession: WebPosSession,
    snapshot: List<DemoReceiptLine>,
    billId: String,
    total: Long,
    received: Satang,
    cart: SnapshotStateMap<String, Int>,
    configuredSelections: SnapshotStateMap<String, NativeMenuSelection>,
    configuredPrices: SnapshotStateMap<String, Long>,
    liveJournal: LiveSaleJournal,
    paymentFeedback: MutableState<String>,
    activeHeldId: MutableState<String?>,
    holdStore: NativeHeldBillStore,
    notice: MutableState<String?>,
    heldDrafts: MutableState<List<NativeHeldBillStore.Draft>>,
    discount: MutableState<PosDiscount>,
    activeBillId: MutableState<String>,
    showCart: MutableState<Boolean>,
    showMethods: MutableState<Boolean>,
    payment: MutableState<PreviewPayment?>,
    receipt: MutableState<DemoSaleReceipt?>,
    receiptFromHistory: MutableState<Boolean>,
    saveError: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // The method is read once up front because payment.value is set to null on success before the
    // final notice text is chosen.
    val transfer = payment.value == PreviewPayment.Transfer
    try {
        // The bill is written to the local journal before the order is created remotely.
        withContext(Dispatchers.IO) {
            if (transfer) prepareBankTransferSaleOrThrow(liveJournal, liveSession, billId, snapshot, total)
            else prepareLiveSaleOrThrow(liveJournal, liveSession, billId, snapshot, total, received)
        }
        // expectedTotal here is the local total, while both pay calls pass the server's
        // order.total.
        val order = liveClient.createTakeawayOrder(
            session = liveSession,
            lines = snapshot,
            attemptId = billId,
            expectedTotal = Satang.of(total),
        )
        // The order is recorded in the journal before payment starts.
        // resolveKnownPrewriteRejection will not cancel an attempt whose journal entry already
        // carries an orderId.
        recordOrderCreatedOnIo(liveJournal, liveSession, billId, order.id, order.orderNo)
        val bill = if (transfer) liveClient.payExistingTransfer(
            session = liveSession,
            orderId = order.id,
            orderNo = order.orderNo,
            lines = snapshot,
            attemptId = billId,
            expectedTotal = order.total,
        ) else liveClient.payExistingCash(
            session = liveSession,
            orderId = order.id,
            orderNo = order.orderNo,
            lines = snapshot,
            received = received,
            attemptId = billId,
            expectedTotal = order.total,
        )
        withContext(Dispatchers.IO) {
            confirmLiveSale(liveJournal, liveSession, billId)
        }
        paymentFeedback.value = "success"
        // Keeps the "success" feedback visible for 950 ms before the cart and screens are reset.
        delay(950)
        // A sale resumed from a held bill deletes that draft. If the delete fails, only a notice
        // is raised because the sale is already recorded, and the draft list is replaced only when
        // nextDrafts is non-null.
        if (liveSession != null) activeHeldId.value?.let { heldId ->
            val (deleted, nextDrafts) = withContext(Dispatchers.IO) {
                cleanupHeldBill(holdStore, liveSession, heldId)
            }
            if (deleted.isFailure) notice.value = "บันทึกยอดขายแล้ว แต่ลบบิลพักไม่ได้ ห้ามเรียกบิลเดิมขายซ้ำ"
            nextDrafts?.let { heldDrafts.value = it }
            activeHeldId.value = null
        }
        cart.clear(); configuredSelections.clear(); configuredPrices.clear(); discount.value = PosDiscount()
        // A fresh random id starts the next bill, so this attempt id is never reused.
        activeBillId.value = UUID.randomUUID().toString()
        showCart.value = false; showMethods.value = false; payment.value = null; receipt.value = bill.receipt; receiptFromHistory.value = false
        NativePrintRuntime.wake()
        notice.value = if (transfer) "บันทึกเงินโอนที่ตรวจสอบแล้ว: ${bill.receipt.orderNo}" else "บันทึกการขายเงินสดแล้ว: ${bill.receipt.orderNo}"
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine can stop; the finally block still clears the
        // flags.
        if (error is CancellationException) throw error
        paymentFeedback.value = "idle"
        // The old bill id is now settled as cancelled, so the cart stays and a new id is issued
        // for the retry.
        if (resolveKnownPrewriteRejection(error, liveSession, liveJournal, billId)) {
            activeBillId.value = UUID.randomUUID().toString()
            payment.value = null
            showMethods.value = false
            showCart.value = true
            saveError.value = null
            notice.value = "คำขอขายถูกปฏิเสธก่อนสร้างบิล สินค้ายังอยู่ในตะกร้า"
            return
        }
        // Wrapped in runCatching so a journal failure cannot replace the unknown-outcome message
        // below. The order may already exist remotely, so the bill stays for review; a bill the
        // journal already settled keeps its stage.
        runCatching { withContext(Dispatchers.IO) { reviewUnresolvedLiveSale(liveJournal, liveSession, billId) } }
        // The error detail is cut to 55 characters, and a connection-failure text is used when the
        // exception has no message.
        saveError.value = "ยังไม่ทราบผลการจบบิล ห้ามขายซ้ำ กรุณากลับหน้าเลือกโหมดและ Reconcile บิลเดิม: ${
            error.localizedMessage?.take(55) ?: "เชื่อมต่อไม่สำเร็จ"
        }"
    } finally {
        saving.value = false
        paymentFeedback.value = "idle"
    }
}

/**
 * True when the server refused the sale before any order was written for it: an API refusal while
 * the journal still holds no order id. That attempt is settled as cancelled, so the bill id is free.
 */
internal fun resolveKnownPrewriteRejection(error: Exception, liveSession: WebPosSession, liveJournal: LiveSaleJournal, billId: String): Boolean {
    val refusal = error as? WebPosApiException ?: return false
    // Only client errors count. For example, a 409 continues to the journal check, while a 503
    // returns false and the bill goes to review.
    if (refusal.status !in 400..499) return false
    // Returns false when billId is not among the unresolved attempts, for example when it was
    // already settled or never journaled.
    val attempt = liveJournal.unresolved(liveSession).firstOrNull { it.id == billId } ?: return false
    if (attempt.orderId != null) return false
    liveJournal.resolvedCancelled(liveSession, billId)
    return true
}
