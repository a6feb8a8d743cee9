/*
 * Callable that clears any earlier delete error and records its tax profile as the pending delete
 * target in shared Compose state.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.webpos.WebTaxProfileRow

internal class PrepareProfileDeleteAction(
    private val profile: WebTaxProfileRow,
    private val deleteErrorMessage: MutableState<String?>,
    private val deleteProfile: MutableState<WebTaxProfileRow?>,
) : () -> Unit {
    override fun invoke() {
        deleteErrorMessage.value = null
        deleteProfile.value = profile
    }
}
