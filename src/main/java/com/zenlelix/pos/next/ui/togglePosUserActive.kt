/*
 * Sets one user's active flag through the client, posts a fixed notice, then reloads the user list
 * into the given snapshot, loading and error states. Any exception from the update or the reload
 * becomes an error message, and busyState is cleared at the end either way.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebPosUserRow
import com.zenlelix.pos.next.core.webpos.WebPosUsersSnapshot
import kotlinx.coroutines.CoroutineScope

internal suspend fun togglePosUserActive(
    client: WebPosClient,
    session: WebPosSession,
    user: WebPosUserRow,
    next: Boolean,
    noticeState: MutableState<String>,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    snapshotState: MutableState<WebPosUsersSnapshot?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        // If this throws, the notice and the reload are both skipped.
        client.setPosUserActive(session, user.userId, next)
        noticeState.value = "อัปเดตสถานะผู้ใช้แล้ว"
        // Reached only after the update call returned without throwing, and it shares errorState
        // with the catch below.
        reloadPosUsers(
            scope = scope,
            client = client,
            session = session,
            loadingState = loadingState,
            snapshotState = snapshotState,
            errorState = errorState,
        )
    } catch (error: Exception) {
        // Shows the WebPosApiException code when the exception is one, otherwise its message, or
        // nothing when the message is null.
        errorState.value =
            "อัปเดตผู้ใช้ไม่สำเร็จ: ${(error as? WebPosApiException)?.code ?: error.message.orEmpty()}"
    } finally {
        // Runs after the reload call returns or throws, so busyState always ends false.
        busyState.value = false
    }
}
