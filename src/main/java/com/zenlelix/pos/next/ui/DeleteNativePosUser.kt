/*
 * Deletes one POS user through the client, then updates the Compose state the screen reads. On
 * success it clears the pending delete target, posts a notice and reloads the user snapshot. On
 * failure it writes an error text instead, and busy is set false in finally either way.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebPosUserRow

internal suspend fun deleteNativePosUser(client: WebPosClient,
    session: WebPosSession,
    target: WebPosUserRow,
    deleteUser: androidx.compose.runtime.MutableState<WebPosUserRow?>,
    notice: androidx.compose.runtime.MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    snapshot: androidx.compose.runtime.MutableState<com.zenlelix.pos.next.core.webpos.WebPosUsersSnapshot?>,
    error: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>) {
    try {
        client.deletePosUser(session, target.userId)
        deleteUser.value = null
        notice.value = "ลบผู้ใช้งานแล้ว"
        // The reload is reached only when the delete call returned without throwing, so a failed
        // delete leaves the snapshot as it was.
        reloadPosUsers(scope, client, session, loading, snapshot, error)
    } catch (caught: Exception) {
        // The API's code from WebPosApiException comes first; any other exception falls back to
        // its message, or empty text when the message is null.
        val code = (caught as? WebPosApiException)?.code ?: caught.message.orEmpty()
        error.value = "ลบผู้ใช้ไม่สำเร็จ: $code"
    } finally {
        busy.value = false
    }
}
