/*
 * Deactivates one branch through the client. On success it sets a notice naming the branch and
 * passes the shared Compose state to reloadBranches. Any exception is turned into an error
 * message, and the finally block clears busy whatever the outcome.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSettingsBranch
import kotlinx.coroutines.CoroutineScope

internal suspend fun deactivateBranch(
    client: WebPosClient, session: WebPosSession, row: WebSettingsBranch,
    notice: MutableState<String>, scope: CoroutineScope, loading: MutableState<Boolean>,
    rows: MutableState<List<WebSettingsBranch>>, canManage: MutableState<Boolean>,
    error: MutableState<String>, busy: MutableState<Boolean>,
) {
    try {
        client.deactivateSettingsBranch(session, row.id)
        notice.value = "ปิดใช้งานสาขา ${row.name} แล้ว"
        // If reloadBranches throws, the catch below still runs, so notice and error can both end
        // up set.
        reloadBranches(scope, client, session, loading, rows, canManage, error)
    } catch (exc: Exception) {
        val reason = (exc as? WebPosApiException)?.code ?: exc.message.orEmpty()
        error.value = "ปิดสาขาไม่สำเร็จ: $reason"
    } finally { busy.value = false }
}
