package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebDiningBill
import com.zenlelix.pos.next.core.webpos.WebDiningTable
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A long press on a taken table: opens its manage dialog and loads the table's bill into it.
 * Polling pauses while managing is set, so the bill under the dialog stays put.
 */
internal class TableManageClick(
    private val table: WebDiningTable,
    private val scope: CoroutineScope,
    private val managing: MutableState<WebDiningTable?>,
    private val managementBill: MutableState<WebDiningBill?>,
    private val managementError: MutableState<String?>,
    private val managementLoading: MutableState<Boolean>,
    private val client: WebPosClient,
    private val session: WebPosSession,
) : () -> Unit {
    override fun invoke() {
        // A free table has no bill to manage.
        if (table.sessionId == null && table.status == "available") return
        managing.value = table
        managementBill.value = null
        managementError.value = null
        managementLoading.value = true
        scope.launch {
            try {
                managementBill.value = client.diningBill(session, table.id)
            } catch (caughtError: CancellationException) {
                throw caughtError
            } catch (caughtError: Exception) {
                managementError.value = "โหลดบิลของโต๊ะไม่สำเร็จ กรุณาลองใหม่"
            } finally {
                managementLoading.value = false
            }
        }
    }
}
