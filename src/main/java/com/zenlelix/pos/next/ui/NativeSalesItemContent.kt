/*
 * Renders one row of a receipt-history lazy list. The row shows the order number, the creation
 * date, the order type with a payment label, and the total, with a divider below. All selection,
 * swipe-reveal, delete and error state lives in MutableState holders passed in by the caller, so
 * every row reads and writes the same shared state. Drag and tap handling go to handler objects
 * kept with remember, so they are not rebuilt on every recomposition. The delete button is drawn
 * only for the row whose orderId matches visibleDeleteId.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.zenlelix.pos.next.core.webpos.WebReceiptHistoryRecord
import java.time.Instant

/**
 * The list and shared holders are stored once, and invoke is called per item, so one instance
 * serves every row.
 */
internal class NativeSalesItemContent(
    private val items: List<WebReceiptHistoryRecord>,
    private val visibleDeleteId: MutableState<String?>,
    private val canModifyBills: Boolean,
    private val deleteBusy: MutableState<Boolean>,
    private val selectedReceipt: MutableState<WebReceiptHistoryRecord?>,
    private val deleteTarget: MutableState<WebReceiptHistoryRecord?>,
    private val deleteError: MutableState<String?>,
    private val uncertainIds: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val record = items[index]
        // Keyed by orderId, so a slot that shows a different receipt starts again from 0 instead
        // of keeping the previous row's swipe progress.
        val revealProgress = remember(record.orderId) { mutableFloatStateOf(0f) }
        // All rows compare against the single shared visibleDeleteId, so at most one row matches
        // at a time.
        val isDeleteVisible = visibleDeleteId.value == record.orderId
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Rebuilt only when permission, the progress holder or the record changes, which
            // the running gesture takes up only when pointerInput's keys restart it.
            val revealModifier =
                remember(canModifyBills, revealProgress, record) {
                    HorizontalDragPointerHandler(
                        canModifyBills,
                        record,
                        revealProgress,
                        visibleDeleteId
                    )
                }
            // Only record is a key, so a new deleteBusy or selectedReceipt holder is not picked up
            // until the record changes.
            val openDetail =
                remember(record) {
                    SelectReceiptIfIdleAction(record, deleteBusy, selectedReceipt)
                }
            // pointerInput restarts its gesture block whenever orderId or the permission changes; a
            // new handler instance of the same class alone does not restart it.
            Row(
                modifier = Modifier.weight(1f).pointerInput(record.orderId, canModifyBills, revealModifier).clickable(onClick = openDetail).padding(horizontal = 8.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SalesCell(
                    record.orderNo,
                    1.35f,
                    false
                )
                // createdAtMs is epoch milliseconds, converted to the zone held in bangkok before
                // formatting, so the shown date does not depend on the device's zone.
                val receiptDate = Instant.ofEpochMilli(record.createdAtMs)
                    .atZone(bangkok)
                    .format(receiptDateFormat)
                SalesCell(
                    receiptDate,
                    1.1f,
                    false
                )
                // Transfer wins over cash; otherwise all payment methods are listed.
                val receiptText =
                    record.receipt.orderTypeLabel + "\n" + if (record.paymentMethods.contains(
                            "bank_transfer"
                        )
                    ) {
                        "เงินโอน"
                    } else if (record.paymentMethods.contains("cash")) {
                        "เงินสด"
                    } else {
                        // With neither method present, the methods are joined with a bare comma,
                        // so ["card","qr"] gives "card,qr" and an empty list leaves the second
                        // line blank.
                        record.paymentMethods.joinToString(",")
                    }
                SalesCell(
                    receiptText,
                    1.15f,
                    false
                )
                // This amount cell is the only one passed a fourth argument, true.
                SalesCell(
                    "฿" + salesMoneyText(record.receipt.total.value),
                    0.95f,
                    false,
                    true
                )
            }
            // canModifyBills is checked as well, so a row still named in visibleDeleteId hides its
            // button once permission is withdrawn.
            if (isDeleteVisible && canModifyBills) {
                val confirmDelete = remember(record) {
                    StartDeleteConfirmAction(record, visibleDeleteId, deleteTarget, deleteError)
                }
                // The button is disabled while any delete is busy, or while this orderId is in
                // uncertainIds.
                TextButton(
                    onClick = confirmDelete,
                    enabled = deleteBusy.value == false && uncertainIds.value.contains(record.orderId) == false,
                    content = NativeSalesListScreenSingletons.deleteLabel
                )
            }
        }
        // The divider is drawn under every row, whether or not the delete button shows.
        HorizontalDivider(color = Color(0xFFEAF0FA))
    }
}
