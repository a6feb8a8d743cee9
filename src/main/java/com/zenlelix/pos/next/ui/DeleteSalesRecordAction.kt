/*
 * Deletes one sales record in two server steps, PIN approval and then deletion, and writes the
 * bill to a per-session journal between them. After each journal change it copies the journal's
 * pending IDs into uncertainIds. The caller is expected to set deleteBusy first, because the
 * finally clears it on every exit, including the early return.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.SalesDeleteJournal
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebReceiptHistoryRecord
import java.util.concurrent.CancellationException

internal class DeleteSalesRecordAction(
    private val deleteJournal: SalesDeleteJournal,
    private val session: WebPosSession,
    private val row: WebReceiptHistoryRecord,
    private val client: WebPosClient,
    private val pin: String,
    private val deleteError: MutableState<String?>,
    private val uncertainIds: MutableState<Set<String>>,
    private val deleteTarget: MutableState<WebReceiptHistoryRecord?>,
    private val visibleDeleteId: MutableState<String?>,
    private val page: MutableIntState,
    private val refresh: MutableIntState,
    private val deleteBusy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // Set once the approval is journaled; a later failure leaves the bill pending as uncertain.
            var sent = false
            try {
                // A bill already pending in the journal is refused, so the server never gets a
                // second delete request for it.
                if (row.orderId in deleteJournal.pending(session)) {
                    deleteError.value = "บิลนี้มีคำขอลบที่ไม่แน่นอน กรุณาตรวจสอบ ZenleLix Web ก่อน ห้ามส่งซ้ำ"
                    return
                }
                val approvalToken = client.approveSalesRecordDelete(session, row.orderId, pin)
                // The journal entry is written before the delete request, so a request whose
                // outcome is lost stays pending and the check above blocks any retry.
                deleteJournal.prepare(session, row.orderId)
                uncertainIds.value = deleteJournal.pending(session)
                sent = true
                client.deleteSalesRecord(session, row.orderId, approvalToken)
                deleteJournal.confirmed(session, row.orderId)
                uncertainIds.value = deleteJournal.pending(session)
                deleteTarget.value = null
                visibleDeleteId.value = null
                // On success the list goes back to page 1, and refresh is bumped for whatever is
                // keyed on it.
                page.intValue = 1
                refresh.intValue++
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of showing the PIN
                // error.
                throw error
            } catch (error: Exception) {
                // After the request is sent, the dialog closes with no error text, and the bill
                // shows up only through the uncertain set.
                if (sent) {
                    uncertainIds.value = deleteJournal.pending(session)
                    deleteTarget.value = null
                    deleteError.value = null
                } else {
                    deleteError.value = "PIN ไม่ผ่านหรือไม่มีสิทธิ์ลบบิล ต้องได้รับสิทธิ์เจ้าของ/ผู้จัดการและเปิดฟีเจอร์รายการขาย"
                }
            }
        } finally {
            deleteBusy.value = false
        }
    }
}
