/*
 * Saves a device edited in a form. It builds an updated device from the form's state holders and
 * sends it, then closes the editor, posts a notice and triggers a device reload. Any failure
 * becomes an error message, and the busy flag is cleared however the call ends.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSettingsBranch
import com.zenlelix.pos.next.core.webpos.WebSettingsDevice
import kotlinx.coroutines.CoroutineScope

internal suspend fun saveNativeDeviceSettings(
    client: WebPosClient,
    session: WebPosSession,
    original: WebSettingsDevice,
    branchId: MutableState<String>,
    code: MutableState<String>,
    name: MutableState<String>,
    type: MutableState<String>,
    status: MutableState<String>,
    locked: MutableState<Boolean>,
    counter: MutableState<String>,
    location: MutableState<String>,
    edit: MutableState<WebSettingsDevice?>,
    notice: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    devices: MutableState<List<WebSettingsDevice>>,
    branches: MutableState<List<WebSettingsBranch>>,
    canManage: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Keeps the original's id and remaining fields, replaces the edited ones.
        val device = original.copy(
            branchId = branchId.value,
            deviceCode = code.value,
            deviceName = name.value,
            deviceType = type.value,
            status = status.value,
            locked = locked.value,
            counterName = counter.value,
            location = location.value,
        )
        // The editor is closed and the notice set only after this call returns without throwing.
        client.saveSettingsDevice(session, device)
        edit.value = null
        notice.value = "บันทึกเครื่องแคชเชียร์แล้ว"
        reloadDevices(scope, loading, client, session, devices, branches, canManage, error)
    } catch (e: Exception) {
        val apiError = e as? WebPosApiException
        // Prefers the API error code; other exceptions use their message, and a null message
        // leaves nothing after the colon.
        error.value = "บันทึกเครื่องไม่สำเร็จ: ${apiError?.code ?: e.message.orEmpty()}"
    } finally {
        // Runs on success and failure alike, so the busy flag is reset after either outcome.
        busy.value = false
    }
}
