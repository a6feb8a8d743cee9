/*
 * Draws one dining table as a rounded card in a lazy grid, choosing the table from rows by the
 * grid index. A long press is wired to a TableManageClick and a tap to a TableEnterClick, each
 * built from the table and shared state and cached with remember. Both gestures are disabled while
 * working is true, so no new action can start during one in progress.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenlelix.pos.next.core.webpos.WebDiningBill
import com.zenlelix.pos.next.core.webpos.WebDiningTable
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlinx.coroutines.CoroutineScope

internal class DiningTableItemContent(
    private val rows: List<WebDiningTable>,
    private val managing: MutableState<WebDiningTable?>,
    private val managementBill: MutableState<WebDiningBill?>,
    private val managementError: MutableState<String?>,
    private val managementLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val client: WebPosClient,
    private val session: WebPosSession,
    private val onEnterTable: (WebDiningTable) -> Unit,
    private val uncertainOpens: MutableState<Set<String>>,
    private val error: MutableState<String?>,
    private val working: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope, index: Int) {
        // Throws if index is outside rows, so the grid's item count must come from this same list.
        val t = rows[index]
        // The pair's parts go to TableCardContent in swapped order: second as the first argument,
        // first as the last.
        val statusPair = diningStatus(t.status)
        // The key list names the table and every captured dependency. The same handler is reused
        // across recompositions and rebuilt only when one of them changes. State holders are
        // compared as objects, not by their current values.
        val onManage = remember(
            t,
            managing,
            managementBill,
            managementError,
            managementLoading,
            scope,
            client,
            session
        ) {
            TableManageClick(
                t,
                scope,
                managing,
                managementBill,
                managementError,
                managementLoading,
                client,
                session
            )
        }
        // Keyed the same way as onManage, so a new table at this index gets a fresh handler rather
        // than one still holding the old table.
        val onEnter = remember(
            onEnterTable,
            uncertainOpens,
            t,
            error,
            working,
            scope,
            client,
            session
        ) {
            TableEnterClick(t, onEnterTable, scope, uncertainOpens, error, working, client, session)
        }
        Surface(
            Modifier.fillMaxWidth().combinedClickable(
                enabled = !working.value,
                onLongClick = onManage,
                onClick = onEnter
            ),
            RoundedCornerShape(22.dp),
            Color.White,
            shadowElevation = 2.dp
        ) {
            TableCardContent(statusPair.second, t, statusPair.first)
        }
    }
}
