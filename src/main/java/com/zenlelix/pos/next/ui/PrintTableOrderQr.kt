/*
 * Refreshes the table floor, checks that the QR still belongs to an open, eligible table session
 * and has not expired, then prints it. Any failure shows one fixed error, and the busy flag is
 * cleared on every exit.
 */
package com.zenlelix.pos.next.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebTableFloor
import com.zenlelix.pos.next.core.webpos.WebTableOrderQr
import com.zenlelix.pos.next.printing.TableOrderQrPrinter
import java.time.Instant
import java.util.concurrent.CancellationException

internal suspend fun printTableOrderQr(
    client: WebPosClient,
    session: WebPosSession,
    current: WebTableOrderQr,
    context: Context,
    floorState: MutableState<WebTableFloor?>,
    bitmapState: MutableState<Bitmap?>,
    errorState: MutableState<String?>,
    workingState: MutableState<Boolean>,
) {
    try {
        val floor = client.diningTables(session)
        // The floor is published before the checks run, so the UI shows fresh table data even when
        // printing is refused.
        floorState.value = floor
        val table = floor.tables.firstOrNull { it.id == current.tableId }
        // Fails if the table is gone, is no longer eligible, or has a different session from the
        // one on the QR.
        check(table != null && eligibleForTableOrderQr(table) && table.sessionId == current.tableSessionId) { "table_session_closed" }
        check(Instant.parse(current.expiresAt).isAfter(Instant.now())) { "table_qr_expired" }
        TableOrderQrPrinter.print(context, current, bitmapState.value!!, session.branchName)
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a print error.
        throw cancelled
    } catch (_: Exception) {
        errorState.value = "พิมพ์ไม่ได้ หรือ QR หมดอายุ กรุณาตรวจสอบโต๊ะก่อนพิมพ์"
    } finally {
        workingState.value = false
    }
}
