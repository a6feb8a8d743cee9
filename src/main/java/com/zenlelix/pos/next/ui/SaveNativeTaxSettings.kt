/*
 * Saves the edited tax settings through the web POS client and mirrors the result into Compose
 * state: on success the returned settings and a notice, on failure an error message, with the busy
 * flag cleared either way.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebTaxSettings

internal suspend fun saveNativeTaxSettings(
    client: WebPosClient,
    session: WebPosSession,
    settingsState: MutableState<WebTaxSettings?>,
    noticeState: MutableState<String>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    try {
        // The settings state must be non-null here; a null throws, and the catch below turns that
        // into an error message.
        val settings = client.saveTaxSettings(session, settingsState.value!!)
        settingsState.value = settings; noticeState.value = "บันทึกภาษีแล้ว"
    } catch (error: Exception) {
        // Prefer the API error code, then the exception message.
        errorState.value = "บันทึกภาษีไม่สำเร็จ: ${(error as? WebPosApiException)?.code ?: error.message ?: ""}"
    } finally {
        // Runs after success and failure alike, so the busy flag is always cleared once the save
        // ends.
        busyState.value = false
    }
}
