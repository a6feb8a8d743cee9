/*
 * Cancels a dining bill by first getting approval for the PIN and then sending the cancel with
 * that approval, while a mutation journal records the intent before the send and confirms it
 * after. On success the PIN dialog and management state are cleared and the floor is reloaded. On
 * any exception, the message shown depends on whether the cancel may already have been sent. The
 * working flag is reset on every path.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.DiningMutationJournal
import com.zenlelix.pos.next.core.webpos.WebDiningBill
import com.zenlelix.pos.next.core.webpos.WebDiningTable
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebTableFloor
import java.util.UUID

internal class CancelDiningBillAction(
    private val client: WebPosClient,
    private val session: WebPosSession,
    private val bill: WebDiningBill,
    private val pin: String,
    private val journal: DiningMutationJournal,
    private val table: WebDiningTable,
    private val managePinOpen: MutableState<Boolean>,
    private val managing: MutableState<WebDiningTable?>,
    private val managementError: MutableState<String?>,
    private val floor: MutableState<WebTableFloor?>,
    private val uncertainOpens: MutableState<Set<String>>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val working: MutableState<Boolean>
) {
    suspend fun run() {
        // Once the cancel request may have been sent, its outcome is uncertain and must not be retried.
        var attemptStarted = false
        try {
            // Runs before anything is journaled, so a rejected PIN fails with attemptStarted still
            // false and leaves no journal entry.
            val approval = client.approveDiningCancellation(session, bill, pin)
            // A fresh random id links this prepare to the matching confirmed call below.
            val intentId = UUID.randomUUID().toString()
            journal.prepare(
                session,
                table.id,
                "cancel",
                bill.orderId,
                intentId,
                emptyMap(),
                billSessionId = bill.sessionId
            )
            attemptStarted = true
            // A false result makes check throw IllegalStateException. The catch handles it like a
            // failed send: the uncertain message is shown and the intent is never confirmed.
            check(client.cancelDiningBill(session, table.id, bill, approval)) {
                "table_cancel_result_not_confirmed"
            }
            journal.confirmed(session, table.id, intentId)
            managePinOpen.value = false; managing.value = null; managementError.value = null
            refreshDiningFloor(client, session, floor, uncertainOpens, error, loading)
        } catch (e: Exception) {
            // The first message covers any failure after the send may have started, including one
            // from the floor refresh after confirmation. The second covers approval or
            // journal-prepare failures.
            managementError.value =
                if (attemptStarted) "ผลยกเลิกยังไม่แน่นอน ห้ามส่งซ้ำ กรุณาตรวจสถานะโต๊ะใน ZenleLix หลัก"
                else "PIN ไม่ผ่านการอนุมัติ หรือสถานะบิลเปลี่ยน โปรดตรวจสิทธิ์และลองใหม่"
            // The PIN dialog stays open when approval failed, so the user can retry.
            if (attemptStarted) managePinOpen.value = false
        } finally {
            working.value = false
        }
    }
}
