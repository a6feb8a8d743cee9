package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsSnapshot
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal suspend fun nativePaymentSettingsDeleteAccount(
    client: WebPosClient,
    session: WebPosSession,
    account: WebPaymentSettingsAccount,
    pin: String,
    deleteTarget: MutableState<WebPaymentSettingsAccount?>,
    loading: MutableState<Boolean>,
    snapshot: MutableState<WebPaymentSettingsSnapshot?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    pinError: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        client.deletePaymentSettingsAccount(session, account.id, pin)
        // Cleared only once the delete call returns without throwing.
        deleteTarget.value = null
        reload(client, session, loading, snapshot, error)
        notice.value = "ลบบัญชีรับชำระแล้ว"
    } catch (e: Exception) {
        // Both codes share one message. Every failure goes to pinError, not error, and
        // deleteTarget stays set so the same account can be retried.
        pinError.value = when ((e as? WebPosApiException)?.code) {
            "pin_rejected", "payment_account_approval_required" -> "PIN ไม่ถูกต้องหรือไม่มีสิทธิ์อนุมัติ"
            else -> e.paymentSettingsError()
        }
    } finally {
        saving.value = false
    }
}
