package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount

private class RequestDeleteAccountAction(
    private val account: WebPaymentSettingsAccount,
    private val pinError: MutableState<String?>,
    private val deleteTarget: MutableState<WebPaymentSettingsAccount?>,
) : () -> Unit {
    /**
     * Clears any earlier PIN error so a new delete request starts without it.
     */
    override fun invoke() {
        pinError.value = null
        deleteTarget.value = account
    }
}
