/*
 * When a drag ends, a total below -50 reveals this record's delete action, but only if bills can
 * be modified. A total above 50 hides any revealed action, and the total then resets to 0.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebReceiptHistoryRecord

internal class HorizontalDragEndAction(
    private val canModifyBills: Boolean,
    private val record: WebReceiptHistoryRecord,
    private val drag: MutableFloatState,
    private val visibleDeleteId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        when {
            canModifyBills && drag.floatValue < -50f -> visibleDeleteId.value = record.orderId
            drag.floatValue > 50f -> visibleDeleteId.value = null
        }
        drag.floatValue = 0f
    }
}
