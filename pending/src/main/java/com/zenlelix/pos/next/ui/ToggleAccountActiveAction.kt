package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsSnapshot
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ToggleAccountActiveAction(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val client: WebPosClient,
    private val session: WebPosSession,
    private val account: WebPaymentSettingsAccount,
    private val loading: MutableState<Boolean>,
    private val snapshot: MutableState<WebPaymentSettingsSnapshot?>,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching and cleared in finally, so saving ends on success and failure
        // alike.
        saving.value = true
        error.value = null
        scope.launch {
            try {
                client.savePaymentSettingsAccount(
                    session,
                    account.copy(active = !account.active)
                )
                // Runs only after the save returns; if the save throws, reload and the notice are
                // skipped.
                reload(client, session, loading, snapshot, error)
                // account still holds the state from before the toggle
                notice.value = if (account.active) "ปิดการใช้งานบัญชีแล้ว" else "เปิดใช้งานบัญชีแล้ว · หน้ารับโอนจะใช้บัญชีนี้"
            } catch (exception: Exception) {
                error.value = exception.paymentSettingsError()
            } finally {
                saving.value = false
            }
        }
    }
}
