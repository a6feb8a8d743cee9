package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal class OpenShiftAction(
    private val client: WebPosClient,
    private val amount: Satang,
    private val onSessionChanged: (WebPosSession) -> Unit,
    private val liveSession: MutableState<WebPosSession>,
    private val openDialog: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val error: MutableState<String?>,
    private val refresh: MutableIntState,
    private val actionBusy: MutableState<Boolean>,
) {
    /**
     * actionBusy is cleared in every outcome, so the controls unlock after success or failure.
     */
    suspend fun run() {
        try {
            val next = try {
                client.openShift(amount)
            } catch (t: Exception) {
                // As in openShiftFlow: the shift may have opened although the reply was lost, so
                // the synchronized session counts when it is this session, branch and device and
                // carries a shift. A failed lookup keeps the original failure.
                val before = liveSession.value
                runCatching { client.synchronizedShiftSession() }.getOrNull()
                    ?.takeIf { it.id == before.id && it.branchId == before.branchId && it.deviceCode == before.deviceCode && it.shiftId != null }
                    ?: throw t
            }
            liveSession.value = next
            onSessionChanged(next)
            openDialog.value = false
            message.value = "เปิดกะสำเร็จ"
            error.value = null
            // Changing this counter lets anything keyed on it reload.
            refresh.intValue += 1
        } catch (t: Exception) {
            error.value = actionError(t)
        } finally {
            actionBusy.value = false
        }
    }
}
