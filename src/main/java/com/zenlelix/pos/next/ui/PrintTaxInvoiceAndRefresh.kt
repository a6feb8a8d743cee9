/*
 * Sends a tax-invoice print request and writes the outcome into Compose state objects owned by the
 * caller. On success it wakes the native print runtime, shows a message containing the value the
 * client returned, clears the chosen receipt and profile, and bumps the refresh counter. On
 * failure it turns the API error code into a message, and the printing flag is cleared either way.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.print.NativePrintRuntime
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebTaxProfileRow
import com.zenlelix.pos.next.core.webpos.WebTaxReceiptRow

internal suspend fun printTaxInvoiceAndRefresh(
    client: WebPosClient,
    session: WebPosSession,
    profile: WebTaxProfileRow,
    receipt: WebTaxReceiptRow,
    pin: String,
    success: MutableState<String>,
    selectedReceipt: MutableState<WebTaxReceiptRow?>,
    issueProfile: MutableState<WebTaxProfileRow?>,
    refresh: MutableIntState,
    error: MutableState<String>,
    printing: MutableState<Boolean>,
) {
    try {
        val printed = client.printTaxInvoice(session, profile.id, receipt.id, pin)
        NativePrintRuntime.wake()
        success.value = "ออก/ส่งพิมพ์ใบกำกับภาษี $printed แล้ว"
        selectedReceipt.value = null
        issueProfile.value = null
        // Incrementing changes the value on every success, so anything keyed on this counter
        // reloads even after repeated prints.
        refresh.intValue += 1
    } catch (e: Exception) {
        // Non-API exceptions give a null code and fall to the else branch with a generic fallback
        // code; both PIN codes share one message.
        error.value = when ((e as? WebPosApiException)?.code) {
            "pin_required", "pin_rejected" -> "PIN Owner/Manager ไม่ถูกต้อง"
            "receipt_printer_not_configured" -> "ยังไม่ได้ตั้งค่าเครื่องพิมพ์ใบเสร็จ/ใบกำกับภาษี"
            else -> "ออก/พิมพ์ใบกำกับภาษีไม่สำเร็จ: ${(e as? WebPosApiException)?.code ?: "printer_or_network_error"}"
        }
    } finally {
        printing.value = false
    }
}
