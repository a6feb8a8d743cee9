/*
 * Fetches the QR policy for one dining table into shared UI state, sets a prefixed error message
 * on failure and clears busy either way.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebDiningTable
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebTableQrPolicy

internal suspend fun loadTableQrPolicy(
    client: WebPosClient,
    session: WebPosSession,
    table: WebDiningTable,
    policy: MutableState<WebTableQrPolicy?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        policy.value = client.tableQrPolicy(session, table.id)
        // Clears any earlier error only after the fetch succeeds; on failure the policy keeps its
        // previous value.
        error.value = null
    } catch (ex: Exception) {
        error.value = "โหลด QR policy ไม่สำเร็จ: ${(ex as? WebPosApiException)?.code ?: ex.message.orEmpty()}"
    } finally {
        busy.value = false
    }
}
