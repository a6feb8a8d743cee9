/*
 * Closes the active support conversation, then reloads the conversation list and opens the first
 * one not marked closed. Results go into Compose states the caller owns. Failures become a Thai
 * message with the API code or "network_error".
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSupportConversationHead
import com.zenlelix.pos.next.core.webpos.WebSupportConversationSnapshot
import java.util.concurrent.CancellationException

internal suspend fun closeSupportConversation(
    client: WebPosClient,
    session: WebPosSession,
    active: WebSupportConversationHead,
    draft: MutableState<String>,
    chat: MutableState<WebSupportConversationSnapshot?>,
    notice: MutableState<String?>,
    heads: MutableState<List<WebSupportConversationHead>>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        client.closeSupportConversation(session, active.id)
        // The draft and the shown chat are cleared only after the server accepts the close, so a
        // failed close keeps them.
        draft.value = ""
        chat.value = null
        notice.value = "จบการสนทนาแล้ว"
        val next = client.supportConversations(session)
        heads.value = next
        // Switch to the first conversation that is still open, if any.
        val open = next.firstOrNull { it.status != "closed" }
        // If every conversation is closed, chat stays null from the earlier reset.
        chat.value = open?.let { client.supportConversation(session, it.id) }
        error.value = null
    } catch (err: CancellationException) {
        throw err
    } catch (err: Exception) {
        val code = (err as? WebPosApiException)?.code ?: "network_error"
        error.value = "ปิดเรื่องไม่สำเร็จ: $code"
    } finally {
        // Runs on success, failure and cancellation, so busy is cleared in every case.
        busy.value = false
    }
}
