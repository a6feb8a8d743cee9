package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount

private class OpenAccountEditAction(
    private val account: WebPaymentSettingsAccount,
    private val editing: MutableState<WebPaymentSettingsAccount?>,
    private val creating: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Sets the edit target and clears the create flag, so the two modes never both hold.
     */
    override fun invoke() {
        editing.value = account
        creating.value = false
    }
}
