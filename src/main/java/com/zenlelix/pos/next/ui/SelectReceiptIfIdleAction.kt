/*
 * Selects the tapped receipt only when no delete is in progress, so the selection cannot change
 * while a deletion request runs.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebReceiptHistoryRecord

internal class SelectReceiptIfIdleAction(
    private val record: WebReceiptHistoryRecord,
    private val deleteBusy: MutableState<Boolean>,
    private val selectedReceipt: MutableState<WebReceiptHistoryRecord?>,
) : () -> Unit {
    override fun invoke() {
        if (!deleteBusy.value) selectedReceipt.value = record
    }
}
