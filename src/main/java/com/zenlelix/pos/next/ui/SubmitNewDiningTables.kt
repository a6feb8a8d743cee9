/*
 * Sends a create-dining-tables request and reports the outcome through the caller's Compose state:
 * a success message or a mapped error message, and in every case a reset of the sending flag. On
 * success it also clears createMode and increments refreshKey so that observers of that key can
 * reload.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal suspend fun submitNewDiningTables(
    client: WebPosClient,
    session: WebPosSession,
    zoneName: String,
    tableName: String,
    capacity: Int,
    count: Int,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    success: MutableState<String?>,
    createMode: MutableState<String?>,
    refreshKey: MutableIntState,
) {
    try {
        val insertedCount = client.createDiningTables(
            session,
            zoneName,
            tableName,
            capacity,
            count,
        )
        success.value = "เพิ่มโต๊ะสำเร็จ $insertedCount รายการ"
        createMode.value = null
        refreshKey.intValue += 1
    } catch (e: Exception) {
        // Any other exception type gives a null code, so the message falls back to one ending in
        // network_error. An API code such as http_404 gets its own text.
        val webError = e as? WebPosApiException
        error.value = when (webError?.code) {
            "http_404" -> "ZenleLix Server ยังไม่รองรับการเพิ่มโต๊ะจาก POS มือถือรุ่นนี้"
            "permission_denied" -> "บัญชีนี้ไม่มีสิทธิ์เพิ่มโต๊ะ"
            "feature_not_enabled" -> "แพ็กเกจนี้ยังไม่เปิดระบบจัดการโต๊ะ"
            "forbidden_role" -> "บัญชีนี้ไม่มีสิทธิ์เพิ่มโต๊ะ"
            else -> "เพิ่มโต๊ะไม่สำเร็จ: ${webError?.code ?: "network_error"}"
        }
    } finally {
        sending.value = false
    }
}
