/*
 * Saves an edited branch built from the original plus the current code, name, address and active
 * state values. It then clears the edit selection, sets a notice and passes the shared state to
 * reloadBranches. Errors become a message, and busy is cleared whatever the outcome.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSettingsBranch
import kotlinx.coroutines.CoroutineScope

internal suspend fun saveBranchEdit(
    client: WebPosClient, session: WebPosSession, original: WebSettingsBranch,
    code: MutableState<String>, name: MutableState<String>, address: MutableState<String>,
    active: MutableState<Boolean>, edit: MutableState<WebSettingsBranch?>,
    notice: MutableState<String>, scope: CoroutineScope, loading: MutableState<Boolean>,
    rows: MutableState<List<WebSettingsBranch>>, canManage: MutableState<Boolean>,
    error: MutableState<String>, busy: MutableState<Boolean>,
) {
    try {
        // Keeps the original id; only the edited fields are replaced.
        val branch = original.copy(code = code.value, name = name.value, address = address.value, active = active.value)
        client.saveSettingsBranch(session, branch)
        // This is cleared only after saveSettingsBranch returns, so a failed save leaves edit
        // still holding the branch being edited.
        edit.value = null
        notice.value = "บันทึกสาขาแล้ว"
        reloadBranches(scope, client, session, loading, rows, canManage, error)
    } catch (exc: Exception) {
        val reason = (exc as? WebPosApiException)?.code ?: exc.message.orEmpty()
        error.value = "บันทึกสาขาไม่สำเร็จ: $reason"
    } finally { busy.value = false }
}
