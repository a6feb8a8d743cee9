/*
 * Sends one payment notice to the server, then wakes the native print runtime. The outcome lands
 * in Compose state the caller passes in: an error text on failure, and a busy flag cleared at the
 * end.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.print.NativePrintRuntime
import com.zenlelix.pos.next.core.webpos.WebPaymentAccount
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import java.util.concurrent.CancellationException

/** Queues the payment notice on the device's receipt printer and wakes the print agent; a refusal shows on the transfer screen. */
internal suspend fun queuePaymentNoticePrint(
    client: WebPosClient,
    session: WebPosSession,
    amount: Satang,
    account: WebPaymentAccount,
    qrDataUri: String,
    error: MutableState<String?>,
    printNoticeBusy: MutableState<Boolean>,
) {
    try {
        // The wake comes only after this call returns, so the print agent is woken only once the
        // notice was accepted.
        client.printPaymentNotice(session, amount, account, qrDataUri)
        NativePrintRuntime.wake()
    } catch (failure: Exception) {
        // Cancellation is rethrown so the coroutine ends as cancelled instead of showing an error.
        if (failure is CancellationException) throw failure
        // Only the receipt_printer_not_configured code gets its own message; another code, a null
        // code or a non-API exception gets the generic one.
        error.value = when ((failure as? WebPosApiException)?.code) {
            "receipt_printer_not_configured" -> "เครื่องนี้ยังไม่ได้ตั้งเครื่องพิมพ์ใบเสร็จ"
            else -> "พิมพ์ใบแจ้งชำระเงินไม่สำเร็จ กรุณาตรวจสอบการเชื่อมต่อ"
        }
    } finally {
        // Runs on success, failure and cancellation alike, so the busy flag never stays set.
        printNoticeBusy.value = false
    }
}
