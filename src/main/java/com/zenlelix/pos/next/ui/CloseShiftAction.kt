/*
 * Closes the shift through the client with the entered amount, then writes the returned session to
 * local state and passes it to the caller's callback. On success it also hides the dialog, clears
 * the typed cash and sets a success message. It also bumps the refresh counter. Any exception
 * becomes an error message instead, and the busy flag is reset in every outcome.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal class CloseShiftAction(
    private val client: WebPosClient,
    private val amount: Satang,
    private val onSessionChanged: (WebPosSession) -> Unit,
    private val liveSession: MutableState<WebPosSession>,
    private val closeDialog: MutableState<Boolean>,
    private val closingCash: MutableState<String>,
    private val message: MutableState<String>,
    private val error: MutableState<String?>,
    private val refresh: MutableIntState,
    private val actionBusy: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            // The close uses the session held in liveSession at call time, not one captured when
            // the action was built.
            val next = client.closeShift(liveSession.value, amount)
            liveSession.value = next
            onSessionChanged(next)
            closeDialog.value = false
            closingCash.value = ""
            message.value = "ปิดกะสำเร็จ"
            // This clears an error left over from an earlier failed attempt.
            error.value = null
            // Observers keyed on the counter see a new value, for example 3 becomes 4.
            refresh.intValue += 1
        } catch (t: Exception) {
            // On failure the dialog and typed cash are left untouched, so the user can retry.
            error.value = actionError(t)
        } finally {
            actionBusy.value = false
        }
    }
}
