/*
 * Submits a new POS user built from the add-user form state to the web POS client, then closes the
 * form, posts a success notice and starts a reload of the user list. Each form field is read once
 * as a plain value when the request is built. Failures go to the shared error state, and busy is
 * cleared on every path.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebPosUsersSnapshot
import kotlinx.coroutines.CoroutineScope

internal suspend fun createPosUser(
    client: WebPosClient,
    session: WebPosSession,
    fullName: MutableState<String>,
    email: MutableState<String>,
    role: MutableState<String>,
    employeeCode: MutableState<String>,
    position: MutableState<String>,
    permissionRole: MutableState<String>,
    pin: MutableState<String>,
    scopeMode: MutableState<String>,
    deviceId: MutableState<String>,
    canCancel: MutableState<Boolean>,
    approvalPin: MutableState<String>,
    showAdd: MutableState<Boolean>,
    notice: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    snapshot: MutableState<WebPosUsersSnapshot?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // This runs first; if it throws, the form stays open, no notice is set and no reload
        // happens.
        client.createPosUser(
            session = session,
            fullName = fullName.value,
            email = email.value,
            role = role.value,
            employeeCode = employeeCode.value,
            position = position.value,
            permissionRole = permissionRole.value,
            pin = pin.value,
            scopeMode = scopeMode.value,
            deviceId = deviceId.value,
            canCancel = canCancel.value,
            approvalPin = approvalPin.value,
        )
        showAdd.value = false
        notice.value = "เพิ่มผู้ใช้งานแล้ว"
        // The reload runs only after a successful create, so the refreshed snapshot can include
        // the new user.
        reloadPosUsers(scope, client, session, loading, snapshot, error)
    } catch (ex: Exception) {
        // Prefers the API error code; other exceptions fall back to their message, or an empty
        // suffix when that is null.
        error.value = "เพิ่มผู้ใช้ไม่สำเร็จ: ${(ex as? WebPosApiException)?.code ?: ex.message.orEmpty()}"
    } finally {
        busy.value = false
    }
}
