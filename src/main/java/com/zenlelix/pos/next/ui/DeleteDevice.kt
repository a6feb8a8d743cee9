/*
 * Deletes a device by its id and sets a notice on success. It then passes both the device and
 * branch list states to reloadDevices. Failures become an error message, and busy is cleared in
 * every case.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSettingsBranch
import com.zenlelix.pos.next.core.webpos.WebSettingsDevice
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteDevice(
    client: WebPosClient, session: WebPosSession, device: WebSettingsDevice,
    notice: MutableState<String>, scope: CoroutineScope, loading: MutableState<Boolean>,
    devices: MutableState<List<WebSettingsDevice>>, branches: MutableState<List<WebSettingsBranch>>,
    canManage: MutableState<Boolean>, error: MutableState<String>, busy: MutableState<Boolean>,
) {
    try {
        client.deleteSettingsDevice(session, device.id)
        notice.value = "ลบเครื่องแล้ว"
        reloadDevices(scope, loading, client, session, devices, branches, canManage, error)
    } catch (exc: Exception) {
        // A WebPosApiException contributes its code. Any other exception contributes its message,
        // or nothing when the message is null.
        val reason = (exc as? WebPosApiException)?.code ?: exc.message.orEmpty()
        error.value = "ลบเครื่องไม่สำเร็จ: $reason"
    } finally { busy.value = false }
}
