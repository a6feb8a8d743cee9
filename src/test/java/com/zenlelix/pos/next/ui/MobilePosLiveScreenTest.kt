/*
 * Drives the live app under Robolectric through the following flows: sign-in, restore of a saved
 * session, push binding, device commands and printing, modes gated by the package, the bottom menu
 * and logout. Tests either call signIn with an employee code, a PIN and a device name, or walk the
 * store, branch, employee and PIN steps by hand with ScreenDriver. ScreenDriver names fields,
 * buttons and awaited text by their on-screen captions. The fake server is seeded before sign-in
 * through deviceCommands and read afterwards through printJobs and command results. Background
 * work is awaited with eventually instead of being asserted at once.
 */
package com.zenlelix.pos.next.ui

import android.content.Context
import android.content.Intent
import com.zenlelix.pos.next.LiveAppTest
import com.zenlelix.pos.next.MainActivity
import com.zenlelix.pos.next.ScreenDriver
import com.zenlelix.pos.next.core.mdm.NativeDeviceManagementRuntime
import com.zenlelix.pos.next.core.print.NativePrintRuntime
import com.zenlelix.pos.next.core.push.NativeFcmRegistration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobilePosLiveScreenTest : LiveAppTest() {
    @Test
    fun restoresASavedSessionAndOtherwiseAsksForTheStoreCode() {
        ScreenDriver().waitFor("รหัสร้าน")
        // Once the store-code step shows, the session is built outside the UI by a client walking
        // the same steps in order: store, first branch, employee, PIN, then the first listed
        // device.
        runBlocking {
            val client = newClient()
            client.selectEntryBranch(client.findStore("ZEN001").branches.first().id)
            client.verifyEmployee("MGR01")
            client.verifyEmployeePin("222222")
            client.claimDevice(client.listEntryDevices().devices.first().id, false)
        }
        // A new ScreenDriver must open straight on the store, branch and POS-1 header, so the
        // restore comes from the stored session rather than from the screen's own steps.
        ScreenDriver().waitFor("ร้านกาแฟเซน • สาขาสยาม • POS-1")
    }

    @Test
    fun signsInThroughStoreBranchEmployeePinAndDevice() {
        val screen = signIn("OWN01", "111111", "เครื่องขาย 2")
        assertTrue(screen.has("ร้านกาแฟเซน • สาขาสยาม • POS-2"))
        // A separately built client reads the same open session with the owner as cashier, so
        // sign-in leaves it where other clients can read it.
        assertEquals("สมชาย เจ้าของ", runBlocking { newClient().synchronizedShiftSession() }?.cashierName)
    }

    @Test
    fun wrongStoreCodeUnknownEmployeeAndWrongPinStayOnTheirStep() {
        val screen = ScreenDriver().waitFor("รหัสร้าน")
        // An unknown code shows the raw code store_not_found and leaves the field in place for
        // another try.
        screen.type("รหัสร้าน", "NOPE").click("ถัดไป").waitFor("store_not_found")
        screen.type("รหัสร้าน", "ZEN001").click("ถัดไป").waitFor("สาขาสยาม").click("สาขาสยาม").waitFor("ยืนยันพนักงาน")
        screen.type("รหัสพนักงาน", "XXX99").click("ยืนยันพนักงาน").waitFor("employee_not_found")
        // After employee_not_found the employee step must still be showing.
        assertTrue(screen.has("ยืนยันพนักงาน"))
        screen.type("รหัสพนักงาน", "STF01").click("ยืนยันพนักงาน").waitFor("PIN พนักงาน")
        // A wrong PIN shows pin_rejected, and the counter-choice step must not appear.
        screen.type("PIN พนักงาน", "999999").click("เข้าสู่ระบบ").waitFor("pin_rejected")
        assertFalse(screen.has("เลือกเคาน์เตอร์"))
    }

    @Test
    fun signedInSessionBindsPushScopeAndOpensATappedTable() {
        val screen = signIn("MGR01", "222222", "เครื่องขาย 1")
        // Signing in binds push registration to this tenant and the Siam branch.
        assertTrue(NativeFcmRegistration.sameBoundBranch(context, tenant, siam))
        // The intent carries the table, tenant and branch extras of a table tap, matching the
        // tenant and branch just bound.
        val tap = Intent(context, MainActivity::class.java)
            .putExtra("zenlelix_qr_table_id", "a3000000-0000-4000-8000-000000000001")
            .putExtra("zenlelix_qr_tenant_id", tenant).putExtra("zenlelix_qr_branch_id", siam)
        screen.activity.newIntent(tap)
        // The take-away button vanishing shows the mode screen was left for the tapped table.
        screen.waitForGone("ซื้อกลับบ้าน")
        // No table is left pending for the session, so the tap was consumed rather than queued;
        // the !! also requires the session to survive.
        assertNull(NativeFcmRegistration.pendingTable(context, runBlocking { newClient().synchronizedShiftSession() }!!))
    }

    @Test
    fun signedInDeviceRunsItsCommandsAndPrintsItsJobsUntilLogout() {
        // The printer listens before sign-in so the LAN job can be delivered; the next test leaves
        // it stopped.
        printer.start()
        // The command is queued before sign-in for pos1, which the device signed in below must
        // pick up and apply.
        server.deviceCommands.add(JSONObject().put("id", "m1").put("device_id", pos1).put("command_type", "test_printer"))
        val screen = signIn("MGR01", "222222", "เครื่องขาย 1")
        eventually { server.printJobs.any { it.optString("status") == "printed" && it.optString("transport") == "lan" } }
        // The printer's raw bytes are decoded as TIS-620 to find the Thai test-page text.
        eventually { printer.received.any { String(it, charset("TIS-620")).contains("ทดสอบเครื่องพิมพ์") } }
        eventually { server.deviceCommands[0].optJSONObject("result")?.optBoolean("applied") == true }
        // Health reads healthy while signed in and offline after full logout, and the print
        // runtime then reports it is not running.
        assertEquals("healthy", NativeDeviceManagementRuntime.lastHealth.value)
        screen.click("ออกจากระบบ").click("ออกจากระบบทั้งหมด").waitFor("รหัสร้าน")
        assertEquals("offline", NativeDeviceManagementRuntime.lastHealth.value)
        assertEquals("{\"running\":false}", NativePrintRuntime.diagnostics())
    }

    @Test
    fun anUnreachablePrinterIsRetriedAndADisableCommandLocksTheDevice() {
        // Both commands are queued in this order for the same device, and no printer is started
        // here.
        server.deviceCommands.add(JSONObject().put("id", "m1").put("device_id", pos1).put("command_type", "test_printer"))
        server.deviceCommands.add(JSONObject().put("id", "m2").put("device_id", pos1).put("command_type", "disable_device"))
        signIn("MGR01", "222222", "เครื่องขาย 1")
        // With nothing listening, the test-print job gets error_code printer_unreachable.
        eventually { server.printJobs.any { it.optString("error_code") == "printer_unreachable" } }
        // The job is neither failed nor printed, so it stays open for another attempt.
        assertTrue(server.printJobs.none { it.optString("status") == "failed" || it.optString("status") == "printed" })
        // The later disable_device command still runs and locks the device.
        eventually { NativeDeviceManagementRuntime.deviceLocked.value }
    }

    @Test
    fun modeOutsideThePackageShowsTheLockAndAnIncludedModeIsEntered() {
        val screen = signIn("OWN01", "111111", "เครื่องขาย 1")
        // Dine-in is outside this store's package, so its tap shows the lock dialog instead of
        // entering; closing the dialog returns to the mode buttons.
        screen.click("ทานที่ร้าน").waitFor("แพ็กเกจไม่รองรับนี้").click("ปิด")
        screen.waitFor("ซื้อกลับบ้าน")
        // Take-away is included, and its button vanishing shows the mode was entered.
        screen.click("ซื้อกลับบ้าน").waitForGone("ซื้อกลับบ้าน")
    }

    @Test
    fun withoutAShiftTheModesAskForOneAndLeadToTheShiftPage() {
        // Device 2 has no open shift, unlike device 1 where take-away opens directly, so the mode
        // asks for a shift and leads to the opening-cash field.
        signIn("OWN01", "111111", "เครื่องขาย 2").click("ซื้อกลับบ้าน").waitFor("กรุณาเปิดกะก่อน")
            .click("ไปเปิดกะ").waitFor("เงินทอนเริ่มต้น")
    }

    @Test
    fun bottomMenuTabsOpenTheirScreensAndSaleReturnsToTheModes() {
        val screen = signIn("OWN01", "111111", "เครื่องขาย 1")
        // Each tab is checked by a heading only its screen shows. Table management under History
        // is package-gated and shows the lock dialog, and the sale tab brings back the modes.
        screen.click("สต็อก").waitFor("สินค้าและสต็อก")
        screen.click("รายงาน").waitFor("รายการขายสินค้า")
        screen.click("ประวัติ").waitFor("เปิด / ปิดกะ").click("จัดการโต๊ะ").waitFor("แพ็กเกจไม่รองรับนี้").click("ปิด")
        screen.click("ตั้งค่า").waitFor("ตั้งชื่อร้านค้า / บริษัท")
        screen.click("ขาย").waitFor("ซื้อกลับบ้าน")
    }

    @Test
    fun bottomMenuHidesSettingsAndReportFromStaff() {
        // The staff role sees History and Stock but neither Settings nor Report.
        val staff = signIn("STF01", "333333", "เครื่องขาย 2")
        assertTrue(staff.has("ประวัติ") && staff.has("สต็อก"))
        assertFalse(staff.has("ตั้งค่า") || staff.has("รายงาน"))
    }

    @Test
    fun switchingBranchReturnsToTheBranchesOfTheStore() {
        val screen = signIn("MGR01", "222222", "เครื่องขาย 1")
        // Choosing a new branch or device returns to the branch list of the same store, where the
        // Ari branch appears, and clears the saved session.
        screen.click("ออกจากระบบ").click("เลือกสาขา / เครื่องขายใหม่").waitFor("สาขาอารีย์")
        assertTrue(screen.has("เลือกสาขา"))
        assertNull(runBlocking { newClient().synchronizedShiftSession() })
    }

    @Test
    fun logoutWarnsOfPendingBillsThenReturnsToStoreCodeEntry() {
        val screen = signIn("MGR01", "222222", "เครื่องขาย 1")
        // A journal entry at stage pending is written under the key tenant:branch:device code.
        // commit() stores it before the logout tap reads it, so exactly one unconfirmed bill is
        // counted.
        context.getSharedPreferences("zenlelix_native_live_sale_journal_v1", Context.MODE_PRIVATE).edit()
            .putString("$tenant:$siam:POS-1", """{"a1":{"stage":"pending","created_at_ms":1}}""").commit()
        screen.click("ออกจากระบบ").waitFor("มีบิลที่ยังไม่ยืนยันกับ Server 1 รายการ")
        screen.click("ออกจากระบบทั้งหมด").waitFor("รหัสร้าน")
        assertNull(runBlocking { newClient().synchronizedShiftSession() })
        // Full logout clears both the session and the push binding to the branch.
        assertFalse(NativeFcmRegistration.sameBoundBranch(context, tenant, siam))
    }
}
