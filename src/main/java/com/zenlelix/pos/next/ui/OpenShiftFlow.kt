/*
 * Opens a cash shift and, on success, stores the returned session and reloads the catalog for it.
 * If anything in that path throws, it asks the client for a synchronized shift session and adopts
 * it only when it matches the verified session. Otherwise it reports the original failure. busy is
 * raised for the whole run and cleared in the finally block on every path.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosProduct
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal suspend fun openShiftFlow(
    client: WebPosClient,
    openingCash: Satang,
    verified: WebPosSession,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    session: MutableState<WebPosSession?>,
    browsingWithoutShift: MutableState<Boolean>,
    step: MutableState<String>,
    journal: LiveSaleJournal,
    unresolved: MutableState<String>,
    catalog: MutableState<List<WebPosProduct>>,
    mediaPending: MutableState<List<WebPosProduct>>,
) {
    busy.value = true
    // Cleared up front so a message from an earlier attempt does not outlive this one.
    error.value = null
    try {
        // This inner try also covers refreshCatalog, so a failed catalog load after a successful
        // open still triggers the fallback lookup.
        try {
            val opened = client.openShift(openingCash)
            session.value = opened
            browsingWithoutShift.value = false
            refreshCatalog(client, busy, error, session, step, journal, unresolved, catalog, mediaPending, opened)
        } catch (primaryFailure: Exception) {
            // runCatching keeps a failing lookup from escaping; a failure or null result falls
            // through to the error below.
            val jobResult = runCatching { client.synchronizedShiftSession() }
            val jobShift = jobResult.getOrNull()
            if (
                jobShift != null &&
                jobShift.id == verified.id &&
                jobShift.branchId == verified.branchId &&
                jobShift.deviceCode == verified.deviceCode &&
                jobShift.shiftId != null
            ) {
                // Accept the synchronized session only for the same session id,
                // branch and device, and only when it carries an open shift.
                session.value = jobShift
                browsingWithoutShift.value = false
                refreshCatalog(client, busy, error, session, step, journal, unresolved, catalog, mediaPending, jobShift)
                // Returning here skips the error message, while the outer finally still clears
                // busy.
                return
            }

            // The text comes from primaryFailure, not from the lookup; API exceptions expose their
            // code and status.
            error.value = when (val cause = primaryFailure) {
                is WebPosApiException -> "เปิดกะยังไม่สำเร็จ: ${cause.code} (${cause.status})"
                else -> "ยังยืนยันการเปิดกะไม่ได้ โปรดตรวจสอบสถานะกะบน ZenleLix"
            }
        }
    } finally {
        busy.value = false
    }
}
