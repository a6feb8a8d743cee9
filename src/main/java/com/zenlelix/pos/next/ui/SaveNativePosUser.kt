/*
 * Saves the edit form for one POS user by sending the field states through a chain of client
 * calls. The profile and device scope are always sent, while the active flag, PIN and cancel-bill
 * approval are sent only when they need to be. The calls run in order inside one try, so if one
 * throws, the ones after it are skipped along with the reload, and the error text is set. busy is
 * set false in finally on every path.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebPosUserRow

internal suspend fun saveNativePosUser(client: WebPosClient,
    session: WebPosSession,
    row: WebPosUserRow,
    fullName: androidx.compose.runtime.MutableState<String>,
    email: androidx.compose.runtime.MutableState<String>,
    role: androidx.compose.runtime.MutableState<String>,
    employeeCode: androidx.compose.runtime.MutableState<String>,
    position: androidx.compose.runtime.MutableState<String>,
    permissionRole: androidx.compose.runtime.MutableState<String>,
    approvalPin: androidx.compose.runtime.MutableState<String>,
    scopeMode: androidx.compose.runtime.MutableState<String>,
    deviceId: androidx.compose.runtime.MutableState<String>,
    active: androidx.compose.runtime.MutableState<Boolean>,
    newPin: androidx.compose.runtime.MutableState<String>,
    staffApproval: androidx.compose.runtime.MutableState<Boolean>,
    staffPin: androidx.compose.runtime.MutableState<String>,
    editUser: androidx.compose.runtime.MutableState<WebPosUserRow?>,
    notice: androidx.compose.runtime.MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    snapshot: androidx.compose.runtime.MutableState<com.zenlelix.pos.next.core.webpos.WebPosUsersSnapshot?>,
    error: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>) {
    try {
        // approvalPin is passed here and again to the PIN and approval calls below.
        client.updatePosUserProfile(
            session,
            row,
            fullName.value,
            email.value,
            role.value,
            employeeCode.value,
            position.value,
            permissionRole.value,
            approvalPin.value,
        )
        // The device scope is sent on every save, even when scopeMode and deviceId are unchanged.
        client.setPosUserDeviceScope(
            session,
            row.userId,
            scopeMode.value,
            deviceId.value,
        )
        // The comparison is with the row as loaded, so leaving the toggle as it was (true and
        // true, for example) makes no call.
        if (active.value != row.active) {
            client.setPosUserActive(session, row.userId, active.value)
        }
        // A blank field means the PIN is kept, and text made only of whitespace also counts as
        // blank.
        if (newPin.value.isNotBlank()) {
            client.setPosUserPin(
                session,
                row.userId,
                newPin.value,
                approvalPin.value,
            )
        }
        // This applies only to the "staff" role, and only when the switch differs from the loaded
        // canApproveCancelBill.
        if (role.value == "staff" && staffApproval.value != row.canApproveCancelBill) {
            // When approval is being turned off, the staff PIN is sent as empty text rather than
            // whatever the field holds.
            val pin = if (staffApproval.value) staffPin.value else ""
            client.setPosUserCancelBillApproval(
                session,
                row.userId,
                staffApproval.value,
                pin,
                approvalPin.value,
            )
        }
        // Clearing editUser and posting the notice happen only after every call above has
        // succeeded.
        editUser.value = null
        notice.value = "บันทึกผู้ใช้งานแล้ว"
        reloadPosUsers(scope, client, session, loading, snapshot, error)
    } catch (caught: Exception) {
        val code = (caught as? WebPosApiException)?.code ?: caught.message.orEmpty()
        error.value = "บันทึกผู้ใช้ไม่สำเร็จ: $code"
    } finally {
        busy.value = false
    }
}
