/*
 * Sends a message to the active support conversation, then reloads that conversation and the
 * conversation list so both show it. Errors are written to the shared error state, and busy is
 * always cleared.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSupportConversationHead
import com.zenlelix.pos.next.core.webpos.WebSupportConversationSnapshot
import java.util.concurrent.CancellationException

internal suspend fun sendSupportMessage(
    client: WebPosClient,
    session: WebPosSession,
    active: WebSupportConversationHead,
    message: String,
    draft: MutableState<String>,
    chat: MutableState<WebSupportConversationSnapshot?>,
    heads: MutableState<List<WebSupportConversationHead>>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        client.sendSupportMessage(session, active.id, message)
        // The draft is cleared only once the send succeeds, so typed text survives a failed send.
        draft.value = ""
        chat.value = client.supportConversation(session, active.id)
        heads.value = client.supportConversations(session)
        error.value = null
    } catch (err: CancellationException) {
        throw err
    } catch (err: Exception) {
        // Any exception that is not a WebPosApiException, such as an IO failure, is reported as
        // "network_error".
        val code = (err as? WebPosApiException)?.code ?: "network_error"
        error.value = "ส่งข้อความไม่สำเร็จ: $code"
    } finally {
        busy.value = false
    }
}
