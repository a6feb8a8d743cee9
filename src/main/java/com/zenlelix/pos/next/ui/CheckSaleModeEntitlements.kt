/*
 * Re-checks with the server whether the chosen sale mode is allowed before entering it, and
 * updates shared Compose state around that check. The busy flag stays raised for the whole call
 * and is lowered in finally. New entitlements are stored only if the session is still the one the
 * check started with. A denied mode, or any failure other than cancellation, sets the package lock
 * target instead of entering the mode.
 */
package com.zenlelix.pos.next.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosEntitlements
import com.zenlelix.pos.next.core.webpos.WebPosSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun checkSaleModeEntitlements(
    client: WebPosClient,
    current: WebPosSession,
    mode: MockSaleMode,
    entitlementCheckBusy: MutableState<Boolean>,
    sessionState: MutableState<WebPosSession?>,
    entitlementsState: MutableState<WebPosEntitlements?>,
    scope: CoroutineScope,
    packageLockTarget: MutableState<String?>,
    journal: LiveSaleJournal,
    unresolved: MutableState<String>,
    step: MutableState<String>,
) {
    val takeawayMode = "โหมดขายกลับบ้าน"
    entitlementCheckBusy.value = true
    try {
        val fresh = client.posEntitlements(current, true)
        // Ignore the result if the session or branch changed while the check was running.
        if (sessionState.value?.id != current.id ||
            sessionState.value?.branchId != current.branchId
        ) return
        entitlementsState.value = fresh
        if (modeAllowed(mode, fresh)) {
            enterMode(mode, scope, journal, current, unresolved, step)
        } else {
            // A denied mode sets the lock target to a Thai label: the takeaway label for Takeaway,
            // and the other label for any other mode.
            packageLockTarget.value =
                if (mode == MockSaleMode.Takeaway) takeawayMode else "โหมดขายนั่งโต๊ะ"
        }
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, rather than being treated as a failed
        // check that locks the mode.
        throw cancellation
    } catch (exception: Exception) {
        // Only the exception's class name is logged, not its message.
        Log.w(
            "ZenleLixEntitlements",
            "Fresh sales-mode entitlement check failed: " +
                exception::class.java.simpleName,
        )
        packageLockTarget.value =
            if (mode == MockSaleMode.Takeaway) takeawayMode else "โหมดขายนั่งโต๊ะ"
    } finally {
        entitlementCheckBusy.value = false
    }
}
