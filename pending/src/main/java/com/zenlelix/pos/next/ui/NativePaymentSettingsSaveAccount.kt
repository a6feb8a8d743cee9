package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsSnapshot
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal suspend fun nativePaymentSettingsSaveAccount(
    client: WebPosClient,
    session: WebPosSession,
    account: WebPaymentSettingsAccount,
    creating: MutableState<Boolean>,
    editing: MutableState<WebPaymentSettingsAccount?>,
    loading: MutableState<Boolean>,
    snapshot: MutableState<WebPaymentSettingsSnapshot?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // On failure, creating and editing keep their values, so the form stays as entered and only
    // the error is shown.
    try {
        client.savePaymentSettingsAccount(session, account)
        creating.value = false
        editing.value = null
        reload(client, session, loading, snapshot, error)
        notice.value = "บันทึกแล้ว · ZenleLix และหน้าชำระเงินแบบโอนใช้ข้อมูลชุดเดียวกัน"
    } catch (e: Exception) {
        error.value = e.paymentSettingsError()
    } finally {
        // Runs on every path, so saving is cleared even when the save or reload throws.
        saving.value = false
    }
}
