package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebDiningTable
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A tap on a table card. A table counts as taken if it has a session or any status other than
 * "available": taken tables are entered directly, free ones are opened first.
 */
internal class TableEnterClick(
    private val table: WebDiningTable,
    private val onEnterTable: (WebDiningTable) -> Unit,
    private val scope: CoroutineScope,
    private val uncertainOpens: MutableState<Set<String>>,
    private val error: MutableState<String?>,
    private val working: MutableState<Boolean>,
    private val client: WebPosClient,
    private val session: WebPosSession,
) : () -> Unit {
    override fun invoke() {
        // An uncertain table cannot be tapped, so a second open is never sent while the first
        // one's result is unknown.
        if (table.id in uncertainOpens.value) return
        if (table.sessionId != null || table.status != "available") return onEnterTable(table)
        // Set synchronously before launching, so a second tap in the same frame finds the grid
        // disabled and cannot start another open.
        working.value = true
        scope.launch {
            try {
                val opened = client.openDiningTable(session = session, tableId = table.id)
                // Passes the opened session id and status without waiting for a refresh, so the
                // next screen sees the table as occupied.
                onEnterTable(table.copy(sessionId = opened.sessionId, status = opened.status))
            } catch (caughtError: CancellationException) {
                throw caughtError
            } catch (caughtError: Exception) {
                // Any failure may have reached the server, so the table is marked uncertain and
                // locked until a refresh shows it taken.
                uncertainOpens.value = uncertainOpens.value + table.id
                error.value = caughtError.message ?: "เปิดโต๊ะไม่สำเร็จ"
            } finally {
                working.value = false
            }
        }
    }
}
