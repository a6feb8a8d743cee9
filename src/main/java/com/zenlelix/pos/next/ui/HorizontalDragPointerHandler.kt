/*
 * Connects Compose's horizontal drag detector to three actions that share one drag total. Each
 * movement adds to the total, and drag end decides whether to reveal or hide this record's delete
 * action. Both end and cancel set the total back to 0, so the next gesture starts fresh.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.zenlelix.pos.next.core.webpos.WebReceiptHistoryRecord

internal class HorizontalDragPointerHandler(
    private val canModifyBills: Boolean,
    private val record: WebReceiptHistoryRecord,
    private val drag: MutableFloatState,
    private val visibleDeleteId: MutableState<String?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragEnd = HorizontalDragEndAction(canModifyBills, record, drag, visibleDeleteId),
            onDragCancel = HorizontalDragResetAction(drag),
            onHorizontalDrag = HorizontalDragChangeAction(drag),
        )
    }
}
