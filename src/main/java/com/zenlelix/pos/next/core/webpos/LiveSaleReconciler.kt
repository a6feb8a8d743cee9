/*
 * Reconciles sale attempts that a journal still lists as unresolved against the web POS server, so
 * that no bill is charged or opened twice. `reconcile` walks each unresolved attempt and calls
 * `reconcileOne`, which classifies it as confirmed, cancelled or needing review. An attempt with
 * no order id is first replayed as a new takeaway order. An attempt with an order id is looked up
 * through `resolveServerState`, which falls back from order recovery to the current shift orders
 * and then to receipt history. Unpaid orders go through `settleKnownOrder`, and receipts are
 * rebuilt by `recoveredReceipt` and `localReceipt` when the server gives none.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.offline.DemoReceiptLine
import com.zenlelix.pos.next.core.offline.DemoSaleReceipt
import com.zenlelix.pos.next.core.pos.Satang
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class LiveSaleReconciler(
    private val client: WebPosClient,
    private val journal: LiveSaleJournal,
) {
    /**
     * Each outcome is written back to the journal before counters and messages are updated. A
     * failure on one attempt marks it for review and the loop moves on to the next attempt.
     */
    suspend fun reconcile(session: WebPosSession): LiveReconcileReport {
        val receipts = mutableListOf<DemoSaleReceipt>()
        var confirmed = 0
        var cancelled = 0
        val messages = mutableListOf<String>()

        journal.unresolved(session).forEach { attempt ->
            try {
                when (val result = reconcileOne(session, attempt)) {
                    is OneResult.Confirmed -> {
                        journal.confirmed(session, attempt.id)
                        result.receipt?.let(receipts::add)
                        confirmed += 1
                        messages += "ยืนยันบิล ${result.orderNo} จากเซิร์ฟเวอร์แล้ว"
                    }
                    is OneResult.Cancelled -> {
                        journal.resolvedCancelled(session, attempt.id)
                        cancelled += 1
                        messages += "บิล ${result.orderNo} ถูกยกเลิกบนเซิร์ฟเวอร์แล้ว"
                    }
                    is OneResult.Review -> {
                        // runCatching keeps a journal write failure from turning a review outcome
                        // into the catch branch's second review call and message.
                        runCatching { journal.review(session, attempt.id) }
                        messages += result.message
                    }
                }
            } catch (exception: Exception) {
                runCatching { journal.review(session, attempt.id) }
                // Falls back to the first 8 characters of the attempt id when no order number
                // exists yet. The error text is cut to 90 characters to keep the message short.
                messages += "บิล ${attempt.orderNo ?: attempt.id.take(8)} ยังตรวจสอบไม่สำเร็จ: ${(exception.message ?: exception::class.java.simpleName).take(90)}"
            }
        }

        // The unresolved list is read again after the loop, so it reflects every journal update
        // made above.
        return LiveReconcileReport(
            receipts,
            confirmed,
            cancelled,
            journal.unresolved(session),
            messages,
        )
    }

    private suspend fun reconcileOne(
        session: WebPosSession,
        attempt: LiveSaleAttempt,
    ): OneResult {
        // No order id means the server never confirmed an order for this attempt, so it is
        // replayed from the stored lines, received amount and total.
        if (attempt.orderId == null) {
            val lines = attempt.linesOrNull()
            val received = attempt.receivedOrNull()
            val expectedTotal = attempt.totalOrNull()
            if (lines.isNullOrEmpty() || received == null || expectedTotal == null) {
                return OneResult.Review("บิลเก่ารหัส ${attempt.id.take(8)} ไม่มี snapshot สำหรับ replay อัตโนมัติ")
            }
            // The attempt id is passed with the order, tying the server order to this attempt.
            val snapshot = client.createTakeawayOrder(
                session = session,
                lines = lines,
                attemptId = attempt.id,
                expectedTotal = expectedTotal,
            )
            // A server total that differs from the stored snapshot stops the flow before any
            // payment is taken.
            if (snapshot.total != expectedTotal) {
                return OneResult.Review("ยอดของบิล ${snapshot.orderNo} เปลี่ยนจาก snapshot กรุณาตรวจสอบใน POS Web")
            }
            // The new order id is journaled before paying, so a crash during payment leaves an
            // attempt that resolves by id next time instead of creating another order.
            journal.orderCreated(session, attempt.id, snapshot.id, snapshot.orderNo)
            val updatedAttempt = attempt.copy(
                orderId = snapshot.id,
                orderNo = snapshot.orderNo,
            )
            return settleKnownOrder(
                session = session,
                attempt = updatedAttempt,
                lines = lines,
                received = received,
                expectedTotal = snapshot.total,
                serverSnapshot = WebOrderSnapshot(
                    id = snapshot.id,
                    orderNo = snapshot.orderNo,
                    status = snapshot.status,
                    shiftId = session.shiftId,
                    total = snapshot.total,
                    paidTotal = Satang.ZERO,
                    createdAtMs = attempt.createdAtMs,
                ),
            )
        }

        // A null result means the order could not be found by any route, and the attempt is held
        // for review instead of being replayed.
        val recovery = resolveServerState(session, attempt)
            ?: return OneResult.Review("ยังหา Order ${attempt.orderNo ?: attempt.orderId} บนเซิร์ฟเวอร์ไม่ได้ ห้ามเปิดบิลซ้ำ")
        val serverOrder = recovery.snapshot
        if (serverOrder.status == "completed") {
            return OneResult.Confirmed(
                orderNo = serverOrder.orderNo,
                receipt = recoveredReceipt(
                    session = session,
                    attempt = attempt,
                    order = serverOrder,
                    serverReceipt = recovery.receipt,
                ),
            )
        }
        if (serverOrder.status == "cancelled") {
            return OneResult.Cancelled(serverOrder.orderNo)
        }

        // Orders that are neither completed nor cancelled still need payment, which requires the
        // stored snapshot.
        val lines = attempt.linesOrNull()
        val received = attempt.receivedOrNull()
        val expectedTotal = attempt.totalOrNull()
        if (lines.isNullOrEmpty() || received == null || expectedTotal == null) {
            return OneResult.Review("พบ Order ${serverOrder.orderNo} แต่บิลเก่าไม่มี snapshot สำหรับชำระต่อ")
        }
        return settleKnownOrder(
            session = session,
            attempt = attempt,
            lines = lines,
            received = received,
            expectedTotal = expectedTotal,
            serverSnapshot = serverOrder,
        )
    }

    /**
     * Settles an order that already exists on the server, checking total and shift before any
     * payment. It returns Confirmed on payment or when the server shows the order completed, and
     * Review otherwise.
     */
    private suspend fun settleKnownOrder(
        session: WebPosSession,
        attempt: LiveSaleAttempt,
        lines: List<DemoReceiptLine>,
        received: Satang,
        expectedTotal: Satang,
        serverSnapshot: WebOrderSnapshot,
    ): OneResult {
        if (serverSnapshot.total != expectedTotal) {
            return OneResult.Review("ยอด Server ของ ${serverSnapshot.orderNo} ไม่ตรง snapshot กรุณาตรวจสอบก่อนรับเงินซ้ำ")
        }
        // The shift check applies only when both shift ids are known; history-based snapshots
        // carry a null shift and skip it.
        if (serverSnapshot.shiftId != null && session.shiftId != null && serverSnapshot.shiftId != session.shiftId) {
            return OneResult.Review("บิล ${serverSnapshot.orderNo} อยู่คนละกะ จึงไม่ชำระซ้ำอัตโนมัติ")
        }
        try {
            // Any payment method other than bank_transfer is settled as cash, which also sends the
            // received amount.
            val receipt = if (attempt.paymentMethod == "bank_transfer") {
                client.payExistingTransfer(
                    session = session,
                    orderId = serverSnapshot.id,
                    orderNo = serverSnapshot.orderNo,
                    lines = lines,
                    attemptId = attempt.id,
                    expectedTotal = expectedTotal,
                )
            } else {
                client.payExistingCash(
                    session = session,
                    orderId = serverSnapshot.id,
                    orderNo = serverSnapshot.orderNo,
                    lines = lines,
                    received = received,
                    attemptId = attempt.id,
                    expectedTotal = expectedTotal,
                )
            }
            return OneResult.Confirmed(serverSnapshot.orderNo, receipt.receipt)
        } catch (exception: WebPosApiException) {
            // Only order_already_paid is absorbed; every other API error propagates to reconcile,
            // which marks the attempt for review.
            if (exception.code != "order_already_paid") throw exception
        }

        // The attempt may still lack the order id, for example when it came from the replay path,
        // so it is copied with the server id before the lookup.
        val withOrderId = attempt.copy(orderId = serverSnapshot.id, orderNo = serverSnapshot.orderNo)
        val afterPayment = resolveServerState(session, withOrderId)
        if (afterPayment?.snapshot?.status == "completed") {
            return OneResult.Confirmed(
                orderNo = afterPayment.snapshot.orderNo,
                receipt = recoveredReceipt(
                    session = session,
                    attempt = attempt,
                    order = afterPayment.snapshot,
                    serverReceipt = afterPayment.receipt,
                ),
            )
        }
        return OneResult.Review("Server แจ้งว่าบิล ${serverSnapshot.orderNo} ชำระแล้ว แต่ยังอ่านหลักฐานยืนยันไม่ได้")
    }

    /**
     * Tries three sources in order. First order recovery by id, then the current shift's order
     * list, then receipt history searched by order number. It returns null when the attempt has no
     * order id, the server reports order_not_found, or every fallback finds nothing.
     */
    private suspend fun resolveServerState(
        session: WebPosSession,
        attempt: LiveSaleAttempt,
    ): WebOrderRecovery? {
        val orderId = attempt.orderId ?: return null
        runCatching { client.orderRecovery(session, orderId) }.fold(
            onSuccess = { return it },
            onFailure = { exception ->
                val api = exception as? WebPosApiException ?: throw exception
                val staleIdentifier = api.status == 404 &&
                    (api.code == "non_json_response" || api.code == "http_404")
                // Only a plain 404 falls back to the shift orders and the receipt history.
                if (!staleIdentifier) {
                    // Any other API error code besides order_not_found is rethrown to the caller.
                    if (api.code != "order_not_found") throw exception
                    return null
                }
            },
        )
        // Failure to load the shift orders is swallowed so the receipt-history fallback still
        // runs.
        runCatching { client.currentShiftOrders() }.getOrNull()
            ?.firstOrNull { it.id == orderId }
            ?.let { order ->
                return WebOrderRecovery(
                    snapshot = order,
                    receipt = order.takeIf { it.status == "completed" }?.let {
                        // A receipt is built only for completed orders; other statuses return the
                        // snapshot with a null receipt.
                        localReceipt(session, attempt, it)
                    },
                )
            }

        val orderNo = attempt.orderNo?.takeIf { it.isNotBlank() } ?: return null
        // The order date is taken in Asia/Bangkok (UTC+7). For example, 18:00 UTC on day D becomes
        // 01:00 on D+1, so the search window spans D to D+2.
        val bangkokDate = LocalDate.ofInstant(
            Instant.ofEpochMilli(attempt.createdAtMs),
            ZoneId.of("Asia/Bangkok"),
        )
        // Only the first page of up to 10 records is searched. Any failure here yields null rather
        // than an error.
        val receiptHistory = try {
            client.receiptHistory(
                session = session,
                query = orderNo,
                from = bangkokDate.minusDays(1),
                to = bangkokDate.plusDays(1),
                payment = "all",
                page = 1,
                pageSize = 10,
            )
        } catch (exception: Exception) {
            return null
        }
        val record = receiptHistory.records.firstOrNull { it.orderId == orderId || it.orderNo == orderNo }
            ?: return null
        // History records carry no shift, so shiftId is null. paidTotal is treated as the full
        // total only when the record is completed.
        val history = WebOrderSnapshot(
            id = record.orderId,
            orderNo = record.orderNo,
            status = record.status,
            shiftId = null,
            total = record.receipt.total,
            paidTotal = if (record.status == "completed") record.receipt.total else Satang.ZERO,
            createdAtMs = record.createdAtMs,
        )
        return WebOrderRecovery(history, record.takeIf { it.status == "completed" }?.receipt)
    }

    /**
     * Uses the server receipt when present, otherwise a locally built one. It then restores the
     * discount and subtotal from the attempt's lines.
     */
    private fun recoveredReceipt(
        session: WebPosSession,
        attempt: LiveSaleAttempt,
        order: WebOrderSnapshot,
        serverReceipt: DemoSaleReceipt?,
    ): DemoSaleReceipt {
        val receipt = serverReceipt ?: localReceipt(session, attempt, order)
        val attemptLines = attempt.linesOrNull()
        if (attemptLines != null) {
            val lineTotal = attemptLines.sumOf { it.amount.value }
            val expectedTotal = attempt.totalOrNull()
            // The adjustment applies only when the stored total matches the server total and the
            // lines are not below it. For example, lines summing to 12000 with a total of 10000
            // give a discount of 2000 and a subtotal of 12000.
            if (expectedTotal != null &&
                expectedTotal == order.total &&
                lineTotal >= expectedTotal.value
            ) {
                return receipt.copy(
                    discount = Satang.of(lineTotal - expectedTotal.value),
                    subtotal = Satang.of(lineTotal),
                )
            }
        }
        return receipt
    }

    /**
     * Builds a receipt from the attempt's stored lines and the server order, for cases where the
     * server returns none.
     */
    private fun localReceipt(
        session: WebPosSession,
        attempt: LiveSaleAttempt,
        order: WebOrderSnapshot,
    ): DemoSaleReceipt {
        // The received amount comes from the attempt, else a positive paidTotal, else the order
        // total. The order total as last resort gives zero change.
        val received = attempt.receivedOrNull() ?: order.paidTotal.takeIf { it > Satang.ZERO } ?: order.total
        val lineTotal = attempt.linesOrNull().orEmpty().sumOf { it.amount.value }
        return DemoSaleReceipt(
            orderId = order.id,
            orderNo = order.orderNo,
            createdAtMs = order.createdAtMs,
            branchName = session.branchName,
            deviceCode = session.deviceCode,
            orderTypeLabel = "กลับบ้าน",
            lines = attempt.linesOrNull().orEmpty(),
            total = order.total,
            received = received,
            change = if (received >= order.total) received - order.total else Satang.ZERO,
            isPaid = false,
            storeName = session.storeName,
            cashierName = session.cashierName,
            tableName = null,
            paymentMethod = attempt.paymentMethod,
            discount = Satang.of((lineTotal - order.total.value).coerceAtLeast(0L)),
            subtotal = attempt.linesOrNull()?.let { lines -> Satang.of(lines.sumOf { it.amount.value }) },
        )
    }

    /**
     * These are the three outcomes of one attempt. Confirmed may carry a null receipt, and
     * reconcile then adds nothing to the report's receipts.
     */
    private sealed interface OneResult {
        data class Confirmed(val orderNo: String, val receipt: DemoSaleReceipt?) : OneResult
        data class Cancelled(val orderNo: String) : OneResult
        data class Review(val message: String) : OneResult
    }
}
