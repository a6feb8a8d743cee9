/*
 * Sends the chosen entry branch to the server and, on success, moves the flow to the employee step
 * with the employee code, its visibility flag and the employee cleared. On failure the step and
 * the employee fields stay unchanged and error gets a Thai message. Busy is cleared on every
 * outcome.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.webpos.WebBranch
import com.zenlelix.pos.next.core.webpos.WebEmployee
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient

internal class SelectBranchAction(
    private val client: WebPosClient,
    private val selected: WebBranch,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val employeeCode: MutableState<String>,
    private val showEmployeeCode: MutableState<Boolean>,
    private val employee: MutableState<WebEmployee?>,
    private val step: MutableState<String>,
) {
    suspend operator fun invoke() {
        busy.value = true; error.value = null
        try {
            // If this throws, the resets and step change below are skipped, so the user stays on
            // the branch choice.
            client.selectEntryBranch(selected.id)
            employeeCode.value = ""; showEmployeeCode.value = false; employee.value = null
            step.value = "employee"
        } catch (e: WebPosApiException) {
            // This is caught before the general Exception, so server rejections show their code
            // and HTTP status. Any other failure shows the connectivity message.
            error.value = "เลือกสาขาไม่สำเร็จ: ${e.code} (${e.status})"
        } catch (e: Exception) {
            error.value = "เลือกสาขาไม่สำเร็จ กรุณาตรวจสอบอินเทอร์เน็ต"
        } finally {
            busy.value = false
        }
    }
}
