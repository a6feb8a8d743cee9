/*
 * Saves an edited copy of a table's QR policy, taking mode and TTL from form state, then clears
 * the selected table and the loaded policy. Errors, including TTL text that isn't a number, go to
 * the error state, and busy is cleared on every path.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebDiningTable
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebTableQrPolicy

internal suspend fun saveTableQrPolicy(
    client: WebPosClient,
    session: WebPosSession,
    original: WebTableQrPolicy,
    mode: MutableState<String>,
    ttl: MutableState<String>,
    notice: MutableState<String?>,
    selected: MutableState<WebDiningTable?>,
    policy: MutableState<WebTableQrPolicy?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // A TTL of "30" becomes 30 minutes, while text such as "abc" throws NumberFormatException
        // before any request is sent, and that exception is caught below.
        val updated = original.copy(
            mode = mode.value,
            // "bill" mode carries no TTL
            ttlMinutes = if (mode.value == "bill") null else ttl.value.toInt(),
        )
        client.saveTableQrPolicy(session, updated)
        notice.value = "บันทึก QR โต๊ะแล้ว"
        selected.value = null
        policy.value = null
    } catch (ex: Exception) {
        error.value = "บันทึก QR ไม่สำเร็จ: ${(ex as? WebPosApiException)?.code ?: ex.message.orEmpty()}"
    } finally {
        busy.value = false
    }
}
