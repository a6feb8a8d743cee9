/*
 * Switches the session back to branch selection: it unregisters push for the verified session,
 * asks the client for a fresh store, resets shared screen state through goToStore, then sets step
 * to "branch", or on any exception clears the store and sets an error. Each value is a Compose
 * MutableState, so the caller's screen reacts to every change.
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

internal suspend fun switchToBranchChooser(
  verified: WebPosSession?,
  client: WebPosClient,
  busy: MutableState<Boolean>,
  step: MutableState<String>,
  ctx: Context,
  employeeCode: MutableState<String>,
  employee: MutableState<WebEmployee?>,
  availableDevices: MutableState<WebCashierDevices?>,
  selectedDevice: MutableState<WebCashierDevice?>,
  session: MutableState<WebPosSession?>,
  entitlements: MutableState<WebPosEntitlements?>,
  subscriptionRuntime: MutableState<WebSubscriptionRuntime?>,
  entitlementCheckBusy: MutableState<Boolean>,
  packageLockTarget: MutableState<String?>,
  catalog: MutableState<List<WebPosProduct>>,
  error: MutableState<String?>,
  recoveredReceipt: MutableState<DemoSaleReceipt?>,
  browsingWithoutShift: MutableState<Boolean>,
  showShiftRequiredDialog: MutableState<Boolean>,
  showSalePermissionDialog: MutableState<Boolean>,
  store: MutableState<WebStore?>,
  branch: MutableState<WebBranch?>,
  unresolved: MutableState<String>,
) {
  // busy is set before any network work and released in finally, so it is cleared on success and
  // on failure.
  busy.value = true
  step.value = "switching"
  try {
      // Unregistration runs only when a verified session exists; a null session goes straight to
      // the switch call.
      val authenticatedClient = verified
      if (authenticatedClient != null) {
        // Push unregistration is best effort; a failure does not stop the switch.
        runCatching { NativeFcmRegistration.unregister(ctx, client, authenticatedClient) }
      }
      val fresh = client.switchToBranchChooser()
      val freshBranches = fresh.branches
      // An empty branch list counts as a failure, so control moves to the catch block and this
      // message becomes the error text.
      if (freshBranches.isEmpty()) throw IllegalStateException("ไม่มีสาขาที่เปิดใช้งาน")
      // goToStore also receives step, so step is assigned only afterwards to replace whatever
      // value goToStore leaves.
      goToStore(
        ctx,
        employeeCode,
        employee,
        availableDevices,
        selectedDevice,
        session,
        entitlements,
        subscriptionRuntime,
        entitlementCheckBusy,
        packageLockTarget,
        catalog,
        error,
        recoveredReceipt,
        browsingWithoutShift,
        showShiftRequiredDialog,
        showSalePermissionDialog,
        step,
      )
      store.value = fresh
      // Clearing branch and unresolved makes the chooser start with nothing selected.
      branch.value = null
      unresolved.value = ""
      step.value = "branch"
  } catch (e: Exception) {
    goToStore(
      ctx,
      employeeCode,
      employee,
      availableDevices,
      selectedDevice,
      session,
      entitlements,
      subscriptionRuntime,
      entitlementCheckBusy,
      packageLockTarget,
      catalog,
      error,
      recoveredReceipt,
      browsingWithoutShift,
      showShiftRequiredDialog,
      showSalePermissionDialog,
      step,
    )
    // store is nulled so no earlier branch list stays on screen.
    store.value = null
    branch.value = null
    unresolved.value = ""
    val message = e.message ?: "ไม่สามารถเชื่อมต่อได้"
    // Only the first 70 characters are kept, so a 200-character message keeps characters 0 to 69;
    // a null message uses the fallback text.
    error.value = "เปลี่ยนสาขาไม่สำเร็จ กรุณาเข้าด้วยรหัสร้านอีกครั้ง: " + message.take(70)
  } finally {
    busy.value = false
  }
}
