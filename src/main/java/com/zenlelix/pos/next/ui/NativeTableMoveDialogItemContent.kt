/*
 * Draws one row of a table-move dialog's lazy list for the dining table at the given index,
 * highlighting it when its id matches targetState. The MutableState objects come from the caller
 * and are shared by every row. A click is handled by TableMoveItemClick, and the row's contents
 * are drawn by TableMoveItemRow.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenlelix.pos.next.core.webpos.WebDiningTable

class NativeTableMoveDialogItemContent(
    private val items: List<WebDiningTable>,
    private val targetState: MutableState<String?>,
    private val confirmedState: MutableState<Boolean>,
    private val savingState: MutableState<Boolean>,
    private val uncertainState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val table = items[index]
        // A null target matches no table, so no row is highlighted.
        val selected = targetState.value == table.id
        // Rows can't be picked while a move is being saved or its outcome is uncertain.
        val enabled = !savingState.value && !uncertainState.value

        // Keyed on these three values, so the same handler object is reused across recompositions
        // until one of them changes.
        val onClick = remember(targetState, table, confirmedState) {
            TableMoveItemClick(
                table = table,
                targetState = targetState,
                confirmedState = confirmedState
            )
        }

        val modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)

        // The selected target table gets a highlighted background.
        val containerColor = Color(
            if (selected) 0xFFE7F1FF
            else 0xFFF4F7FC
        )

        Surface(
            modifier = modifier,
            shape = RoundedCornerShape(13.dp),
            color = containerColor,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp
        ) {
            // The row gets the same shared states, so its content follows the states the container
            // reads.
            TableMoveItemRow(
                selected = selected,
                savingState = savingState,
                uncertainState = uncertainState,
                targetState = targetState,
                table = table,
                confirmedState = confirmedState
            )
        }
    }
}
