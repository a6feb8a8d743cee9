/*
 * Renders one receipt row as a white, rounded, clickable card whose body comes from
 * ReceiptCardContent. Tapping the card stores its record in the shared detail state. While the
 * reprint flag is set, no row takes taps.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenlelix.pos.next.core.webpos.WebReceiptHistoryRecord

/**
 * Draws one receipt row of the list; index must be within items or the lookup throws.
 */
internal class MoreReceiptsItemContent(
    private val items: List<WebReceiptHistoryRecord>,
    private val reprintBusy: MutableState<Boolean>,
    private val detail: MutableState<WebReceiptHistoryRecord?>,
) {
    /**
     * As an operator invoke, an instance can be called directly with an index, like a composable
     * item lambda.
     */
    @Composable
    operator fun invoke(index: Int) {
        val record = items[index]
        // The flag is read during composition, so when reprintBusy flips, the row recomposes and
        // its click is enabled or disabled to match.
        val enabled = !reprintBusy.value
        // Tapping a row opens its detail view.
        val onClick = remember(record) { { detail.value = record } }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, onClick = onClick),
            shape = RoundedCornerShape(17.dp),
            color = Color.White,
            shadowElevation = 1.dp,
        ) {
            ReceiptCardContent(record)
        }
    }
}
