/*
 * Moves from the swipe action to the delete confirmation: it hides the swipe action, makes this
 * record the delete target and clears any error left from an earlier attempt.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebReceiptHistoryRecord

internal class StartDeleteConfirmAction(
    private val record: WebReceiptHistoryRecord,
    private val visibleDeleteId: MutableState<String?>,
    private val deleteTarget: MutableState<WebReceiptHistoryRecord?>,
    private val deleteError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        visibleDeleteId.value = null
        deleteTarget.value = record
        deleteError.value = null
    }
}
