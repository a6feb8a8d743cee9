/*
 * Saves a new taxpayer profile through the client and mirrors the result into Compose state
 * objects owned by the caller. Success closes the add form, posts a message and bumps the refresh
 * counter. Failure stores an error message, and the saving flag is reset either way.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal suspend fun saveTaxProfileAndRefresh(
    client: WebPosClient,
    session: WebPosSession,
    entityType: String,
    displayName: String,
    taxId: String,
    addressLine: String,
    postalCode: String,
    subdistrict: String,
    district: String,
    province: String,
    addOpen: MutableState<Boolean>,
    success: MutableState<String>,
    refresh: MutableIntState,
    error: MutableState<String>,
    savingProfile: MutableState<Boolean>,
) {
    try {
        client.saveTaxProfile(
            session = session,
            entityType = entityType,
            displayName = displayName,
            taxId = taxId,
            addressLine = addressLine,
            postalCode = postalCode,
            subdistrict = subdistrict,
            district = district,
            province = province,
        )
        addOpen.value = false
        success.value = "เพิ่มทะเบียนผู้เสียภาษีสำเร็จ"
        refresh.intValue += 1
    } catch (e: Exception) {
        // Only a WebPosApiException supplies a code, so any other exception is reported as
        // network_error, whatever its real cause.
        error.value = "บันทึกทะเบียนผู้เสียภาษีไม่สำเร็จ: ${(e as? WebPosApiException)?.code ?: "network_error"}"
    } finally {
        // Running this in finally resets the saving indicator on the success path and the failure
        // path alike.
        savingProfile.value = false
    }
}
