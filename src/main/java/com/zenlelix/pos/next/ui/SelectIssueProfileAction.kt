/*
 * Callable that stores its tax profile as the chosen issue profile and clears the selected receipt
 * in the same step.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.webpos.WebTaxProfileRow
import com.zenlelix.pos.next.core.webpos.WebTaxReceiptRow

internal class SelectIssueProfileAction(
    private val profile: WebTaxProfileRow,
    private val selectedIssueProfile: MutableState<WebTaxProfileRow?>,
    private val selectedReceipt: MutableState<WebTaxReceiptRow?>,
) : () -> Unit {
    override fun invoke() {
        selectedIssueProfile.value = profile
        // Clearing here keeps a receipt chosen earlier from staying selected alongside the newly
        // chosen profile.
        selectedReceipt.value = null
    }
}
