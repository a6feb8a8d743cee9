/*
 * Logs the cashier out of the current POS session and returns the screen to store entry, working
 * only through the shared Compose state handed to the constructor. Calling it sets busy and makes
 * a best-effort push unregistration for the verified session. It then asks the client to end the
 * session. Next it hands the employee, device, session, entitlement, catalog, dialog and step
 * state to goToStore and clears the store selection. Whether the server confirmed the logout only
 * changes the final error message.
 */
package com.zenlelix.pos.next.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.offline.DemoSaleReceipt
import com.zenlelix.pos.next.core.push.NativeFcmRegistration
import com.zenlelix.pos.next.core.webpos.WebBranch
import com.zenlelix.pos.next.core.webpos.WebCashierDevice
import com.zenlelix.pos.next.core.webpos.WebCashierDevices
import com.zenlelix.pos.next.core.webpos.WebEmployee
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosEntitlements
import com.zenlelix.pos.next.core.webpos.WebPosProduct
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebStore
import com.zenlelix.pos.next.core.webpos.WebSubscriptionRuntime

internal class MobilePosLogoutAction(
    private val verified: WebPosSession?,
    private val client: WebPosClient,
    private val busy: MutableState<Boolean>,
    private val step: MutableState<String>,
    private val ctx: Context,
    private val employeeCode: MutableState<String>,
    private val employee: MutableState<WebEmployee?>,
    private val availableDevices: MutableState<WebCashierDevices?>,
    private val selectedDevice: MutableState<WebCashierDevice?>,
    private val session: MutableState<WebPosSession?>,
    private val entitlements: MutableState<WebPosEntitlements?>,
    private val subscriptionRuntime: MutableState<WebSubscriptionRuntime?>,
    private val entitlementCheckBusy: MutableState<Boolean>,
    private val packageLockTarget: MutableState<String?>,
    private val catalog: MutableState<List<WebPosProduct>>,
    private val error: MutableState<String?>,
    private val recoveredReceipt: MutableState<DemoSaleReceipt?>,
    private val browsingWithoutShift: MutableState<Boolean>,
    private val showShiftRequiredDialog: MutableState<Boolean>,
    private val showSalePermissionDialog: MutableState<Boolean>,
    private val storeCode: MutableState<String>,
    private val store: MutableState<WebStore?>,
    private val branch: MutableState<WebBranch?>,
    private val unresolved: MutableState<String>,
) {
    /**
     * Exceptions from logoutCurrentPosSession are not caught here, so they reach the caller with
     * goToStore and the store resets skipped; only busy is restored.
     */
    suspend operator fun invoke() {
        // Step is set before any network call, so the UI sees the transition state for as long as
        // busy is true.
        busy.value = true; step.value = "switching"
        try {
            // A failed push unregistration must not block the logout.
            verified?.let { session -> runCatching { NativeFcmRegistration.unregister(ctx, client, session) } }
            // A false result does not stop the logout: local state is still cleared below, and the
            // result only selects the message at the end.
            val cloudOut = client.logoutCurrentPosSession()
            // this.session is the MutableState holding the active session, not the verified
            // snapshot used above.
            goToStore(ctx, employeeCode, employee, availableDevices, selectedDevice, this.session, entitlements, subscriptionRuntime, entitlementCheckBusy, packageLockTarget, catalog, error, recoveredReceipt, browsingWithoutShift, showShiftRequiredDialog, showSalePermissionDialog, step)
            storeCode.value = ""; store.value = null; branch.value = null; unresolved.value = ""
            // Error is written last, so it overrides whatever goToStore left there: null when the
            // server confirmed, otherwise a warning that the server revocation is unconfirmed.
            error.value = if (cloudOut) null else "ออกจากมือถือแล้ว แต่ยังไม่ยืนยันการเพิกถอนเซสชันจาก Server"
        } finally {
            busy.value = false
        }
    }
}
