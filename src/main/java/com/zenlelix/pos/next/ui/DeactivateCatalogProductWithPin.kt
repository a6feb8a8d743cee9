/*
 * Deactivates a catalog row in two steps: the PIN is first traded for an approval token, and that
 * token is then sent with the deactivation request. Outcomes go back through the caller's Compose
 * state holders, and saving is cleared on every exit path.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.webpos.WebCatalogRow
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

import java.util.concurrent.CancellationException

internal suspend fun deactivateCatalogProductWithPin(
    client: WebPosClient,
    session: WebPosSession,
    target: WebCatalogRow,
    pin: String,
    selectedBranchId: MutableState<String>,
    deleteTarget: MutableState<WebCatalogRow?>,
    swipedId: MutableState<String?>,
    reload: MutableIntState,
    operationError: MutableState<String?>,
    pinError: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        val approvalToken = try {
            // A rejected PIN sets pinError and returns early, which leaves deleteTarget and
            // swipedId unchanged; the finally block still resets saving.
            client.approveCatalogProductDeactivate(session, selectedBranchId.value, target.id, pin)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that it is not reported as a PIN error.
            throw cancelled
        } catch (error: Exception) {
            pinError.value = "PIN ไม่ถูกต้อง หมดอายุ หรือไม่มีสิทธิ์อนุมัติ"
            return
        }
        // If deactivation fails, the dialog still closes and reload still increments, and the user
        // is asked to recheck the product's state.
        val nativeDeactivateFailed = try {
            client.deactivateCatalogProduct(session, selectedBranchId.value, target, approvalToken)
            false
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            true
        }
        deleteTarget.value = null
        swipedId.value = null
        reload.intValue = reload.intValue + 1
        if (nativeDeactivateFailed) {
            operationError.value = "ตรวจสอบสถานะสินค้ากับเซิร์ฟเวอร์อีกครั้งก่อนดำเนินการต่อ"
        }
    } finally {
        saving.value = false
    }
}
