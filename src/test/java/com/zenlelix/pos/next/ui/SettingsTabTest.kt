/*
 * Covers the settings pages on a phone-sized screen: store profile, branches, cashier devices, POS
 * users, table QR, tax lines, language, kitchen and notification settings, help chat, payment
 * accounts and LAN printers. Tests open a page through settings(), make a change in the UI and
 * wait for its confirmation. They then check the fake server's stored record under
 * synchronized(server). Some pages need a package feature added first with includeInPackage.
 * Approvals are tried with a staff PIN before a valid one.
 */
package com.zenlelix.pos.next.ui

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import com.zenlelix.pos.next.LiveAppTest
import com.zenlelix.pos.next.ScreenDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The pages of the settings tab, on a phone's screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTabTest : LiveAppTest() {
    /**
     * Defaults to the owner OWN01 on device 1; callers pass another employee or device when a page
     * needs it.
     */
    private fun settings(page: String, code: String = "OWN01", pin: String = "111111", device: String = "เครื่องขาย 1"): ScreenDriver =
        signIn(code, pin, device).click("ตั้งค่า").click(page)

    @Test
    fun theStoreNeedsItsNameAndSavesIt() {
        // A name made of a single space counts as empty and is refused.
        val screen = settings("ตั้งชื่อร้านค้า / บริษัท").waitFor("ร้านกาแฟเซน").type("ชื่อร้านค้า / บริษัท", " ")
        screen.click("บันทึกข้อมูลร้าน / บริษัท").waitFor("กรุณาระบุชื่อร้านค้า / บริษัท")
        screen.type("ชื่อร้านค้า / บริษัท", "ร้านกาแฟเซน สยาม").type("โทรศัพท์ติดต่อ", "02-111-1111").click("บันทึกข้อมูลร้าน / บริษัท").waitFor("บันทึกแล้ว")
        val profile = synchronized(server) { server.store.getJSONObject("store_profile") }
        // The profile stores both the new name and the contact phone.
        assertEquals(listOf("ร้านกาแฟเซน สยาม", "02-111-1111"), listOf("display_name", "contact_phone").map(profile::getString))
    }

    @Test
    fun aSaveAfterAFailedLoadLeavesTheStoredSettings() {
        val screen = signIn("OWN01", "111111", "เครื่องขาย 1").click("ตั้งค่า")
        server.stop()
        // The server is down while the page loads, so the page shows a load failure.
        screen.click("ตั้งชื่อร้านค้า / บริษัท").waitFor("โหลดข้อมูลร้านไม่สำเร็จ")
        server.start()
        // The name is typed and saved on a page whose data never loaded.
        screen.type("ชื่อร้านค้า / บริษัท", "ร้านใหม่").click("บันทึกข้อมูลร้าน / บริษัท")
        // The server answers in turn, so the page loaded again comes after any save the tap sent.
        screen.click("←").click("ตั้งชื่อร้านค้า / บริษัท").waitFor("โทรศัพท์ติดต่อ")
        // Reopening shows the stored profile rather than ร้านใหม่, and the server still holds the
        // original name and phone.
        assertFalse(screen.has("ร้านใหม่"))
        val profile = synchronized(server) { server.store.getJSONObject("store_profile") }
        assertEquals(listOf("ร้านกาแฟเซน", "02-000-0000"), listOf("display_name", "contact_phone").map(profile::getString))
    }

    @Test
    fun aBranchIsAddedOnceItHasACodeAndNameThenEditedAndDeactivated() {
        // A new branch is refused until it has both a code and a name.
        val screen = settings("เพิ่มสาขา").waitFor("สาขาอารีย์").click("+ เพิ่มสาขา").click("บันทึก").waitFor("กรุณาระบุรหัสและชื่อสาขา")
        screen.type("รหัสสาขา", "ONUT").type("ชื่อสาขา", "สาขาอ่อนนุช").click("บันทึก").waitFor("บันทึกสาขาแล้ว").waitFor("สาขาอ่อนนุช")
        // After the edit, the row shows code · address.
        screen.click("แก้ไข").type("ที่อยู่", "1 ถนนสุขุมวิท").click("บันทึก").waitFor("ONUT · 1 ถนนสุขุมวิท")
        screen.click("ปิดใช้งานสาขา").waitFor("ปิดใช้งานสาขา สาขาอ่อนนุช แล้ว")
        val branch = synchronized(server) { rows("branches").single { it.getString("code") == "ONUT" } }
        // active is read with getString, so the stored boolean compares as "false".
        assertEquals(listOf("สาขาอ่อนนุช", "1 ถนนสุขุมวิท", "false"), listOf("name", "address", "active").map(branch::getString))
    }

    @Test
    fun aCashierDeviceIsAddedEditedAndDeleted() {
        val screen = settings("เพิ่มเครื่องแคชเชียร์").waitFor("เครื่องขายอารีย์").click("+ เพิ่มเครื่องแคชเชียร์")
        // The new device is filed under the signed-in Siam branch.
        screen.type("รหัสเครื่อง", "POS-3").type("ชื่อเครื่อง", "เครื่องขาย 3").click("บันทึก").waitFor("POS-3 · สาขาสยาม")
        // The counter name is added to the row as a third part.
        screen.click("แก้ไข").type("ชื่อเคาน์เตอร์", "บาร์").click("บันทึก").waitFor("POS-3 · สาขาสยาม · บาร์")
        assertEquals("บาร์", synchronized(server) { rows("devices").single { it.getString("code") == "POS-3" }.getString("counter_name") })
        // Deleting removes the device from the list and from the server rows.
        screen.click("ลบ").waitFor("ลบเครื่องแล้ว").waitForGone("POS-3")
        assertTrue(synchronized(server) { rows("devices").none { it.getString("code") == "POS-3" } })
    }

    @Test
    fun aPosUserIsAddedWithAManagersPinNotAStaffOneAndSignsInWithItsOwnPin() {
        val screen = settings("ผู้ใช้งาน POS", "MGR01", "222222").waitFor("มานี พนักงาน").click("+ เพิ่มผู้ใช้งาน POS")
        // A 4-digit PIN sits at the low end of the allowed 4-12.
        screen.type("ชื่อ-นามสกุล", "ปิติ ชงเก่ง").type("รหัสพนักงาน", "STF02").type("PIN ผู้ใช้งาน 4-12 หลัก", "4321")
        // A staff PIN in the approval field fails with pin_rejected; the manager's PIN then adds
        // the user.
        screen.type("PIN Owner/Manager สำหรับอนุมัติ", "333333").click("เพิ่มผู้ใช้งาน").waitFor("เพิ่มผู้ใช้ไม่สำเร็จ: pin_rejected")
        screen.type("PIN Owner/Manager สำหรับอนุมัติ", "222222").click("เพิ่มผู้ใช้งาน").waitFor("เพิ่มผู้ใช้งานแล้ว").waitFor("ปิติ ชงเก่ง")
        // Full logout goes through the sale tab. signIn then succeeding with STF02 and its own PIN
        // is the test's last check.
        screen.click("ขาย").click("ออกจากระบบ").click("ออกจากระบบทั้งหมด").waitFor("รหัสร้าน")
        signIn("STF02", "4321", "เครื่องขาย 1")
    }

    @Test
    fun aPosUserIsEditedSwitchedOffAndDeleted() {
        val screen = settings("ผู้ใช้งาน POS", "MGR01", "222222").waitFor("มานี พนักงาน").click("มานี พนักงาน").waitFor("แก้ไขผู้ใช้งาน POS")
        // Editing the title needs the approver PIN as well; the row then shows code · title.
        screen.type("ตำแหน่ง", "บาริสต้า").type("PIN Owner/Manager สำหรับอนุมัติ", "222222").click("บันทึก").waitFor("STF01 · บาริสต้า")
        // The row's switch turns the user off, which is stored as active false.
        screen.toggle("STF01 · บาริสต้า").waitFor("อัปเดตสถานะผู้ใช้แล้ว")
        val staff = synchronized(server) { rows("employees").single { it.getString("code") == "STF01" } }
        assertEquals(listOf("บาริสต้า", "false"), listOf("position_title", "active").map(staff::getString))
        // Deletion is confirmed in a second step and removes the employee row.
        screen.click("มานี พนักงาน").click("ลบผู้ใช้งานจากสาขานี้").click("ยืนยันลบ").waitFor("ลบผู้ใช้งานแล้ว")
        assertTrue(synchronized(server) { rows("employees").none { it.getString("code") == "STF01" } })
    }

    @Test
    fun aTablesQrLastsUntilItsBillCloses() {
        // The QR page needs both table management and QR table ordering in the package.
        server.includeInPackage("table_management", "qr_table_ordering")
        val screen = settings("ตั้งค่า QR โต๊ะ").waitFor("A2").click("A2").click("ใช้งานจนปิดบิล")
        screen.click("บันทึก").waitFor("บันทึก QR โต๊ะแล้ว")
        // Lasting until the bill closes is stored as mode bill, keyed by the table's id.
        assertEquals("bill", synchronized(server) { server.tableQrPolicies["a3000000-0000-4000-8000-000000000002"]!!.getString("mode") })
    }

    @Test
    fun aTaxLineIsSwitchedOnWithItsNewRate() {
        // The withholding-tax line is switched on, and its rate is set to 5.
        val screen = settings("ตั้งค่าภาษี").waitFor("บันทึกตั้งค่าภาษี").toggle("ภาษีหัก ณ ที่จ่าย").type("อัตรา %", "5")
        screen.click("บันทึกตั้งค่าภาษี").waitFor("บันทึกภาษีแล้ว")
        // It is the second line of tax_settings, and its rate_pct reads back as 5.0.
        val line = synchronized(server) { server.store.getJSONObject("tax_settings").getJSONArray("lines").getJSONObject(1) }
        assertEquals(listOf("ภาษีหัก ณ ที่จ่าย", "5.0", "true"), listOf("label", "rate_pct", "active").map(line::getString))
    }

    @Test
    fun theEmployeesLanguageIsSavedAndTheScreenSpeaksIt() {
        try {
            // Choosing English shows the confirmation in English and stores en for the signed-in
            // employee's id.
            settings("เปลี่ยนภาษา").click("English").waitFor("Saved for this employee on every device")
            assertEquals("en", synchronized(server) { server.employeeLanguages["e1000000-0000-4000-8000-000000000001"] })
        } finally {
            // The chosen language is process-wide: later tests start in Thai again.
            NativeUiLanguage.deactivate()
        }
    }

    @Test
    fun kitchenAutoPrintIsSwitchedOn() {
        // The kitchen auto-print switch is turned on and saved as a policy keyed by the Siam
        // branch.
        val screen = settings("การแจ้งเตือนออเดอร์และครัว").waitFor("พิมพ์ครัวอัตโนมัติ").click("พิมพ์ครัวอัตโนมัติ")
        screen.click("บันทึก").waitFor("บันทึกการแจ้งเตือนออเดอร์และครัวแล้ว")
        assertTrue(synchronized(server) { server.orderKitchenPolicies[siam]!!.getBoolean("kitchen_auto_print_enabled") })
    }

    @Test
    fun aHelpConversationIsStartedAnsweredAndClosed() {
        val screen = settings("ศูนย์ช่วยเหลือ").waitFor("เริ่มสนทนา").type("หัวข้อปัญหา", "พิมพ์ใบเสร็จไม่ออก").click("เริ่มสนทนา")
        // A sent message appears under the signed-in owner's name.
        screen.waitFor("พิมพ์ข้อความ").type("พิมพ์ข้อความ", "เครื่องพิมพ์ไม่ตอบสนอง").click("ส่ง").waitFor("สมชาย เจ้าของ · ")
        screen.click("ปิดการสนทนา").waitFor("จบการสนทนาแล้ว")
        // The conversation is stored as closed, with the sent message as its first entry.
        val conversation = synchronized(server) { server.supportConversations.single() }
        assertEquals(listOf("พิมพ์ใบเสร็จไม่ออก", "closed"), listOf("subject", "status").map(conversation::getString))
        assertEquals("เครื่องพิมพ์ไม่ตอบสนอง", conversation.getJSONArray("messages").getJSONObject(0).getString("body"))
    }

    @Test
    fun notificationSettingsAreSavedAndATestNotificationShows() {
        // QR table ordering must be in the package for this page.
        server.includeInPackage("qr_table_ordering")
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Toggling the sound switch saves table_qr_sound_enabled as false for the Siam branch.
        val screen = settings("ตั้งค่าการแจ้งเตือน").waitFor("เสียงแจ้งเตือน").toggle("เสียงแจ้งเตือน").click("บันทึกการตั้งค่า").waitFor("บันทึกการแจ้งเตือนแล้ว")
        assertFalse(synchronized(server) { server.notificationSettings[siam]!!.getBoolean("table_qr_sound_enabled") })
        screen.click("ทดสอบเด้ง Notification").waitFor("ส่ง Android Notification ทดสอบแล้ว")
        // The test notification is found among those posted to the system manager by its title
        // extra.
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(shown.any { it.extras.getCharSequence("android.title").toString() == "ทดสอบแจ้งเตือน ZenleLix" })
    }

    @Test
    fun promptPayAndBankAccountsAreAddedToggledAndDeletedWithAnOwnersPinNotAStaffOne() {
        val screen = settings("ตั้งค่าชำระเงิน").waitFor("กสิกรไทย").click("+ เพิ่มบัญชีรับชำระ")
        // The PromptPay account is added with a phone number as its id and no account number.
        screen.type("ชื่อบัญชี", "ร้านกาแฟเซน สยาม").type("ธนาคาร", "พร้อมเพย์").type("เบอร์ PromptPay", "0899999999").click("บันทึก").waitFor("บันทึกแล้ว")
        screen.click("+ เพิ่มบัญชีรับชำระ").type("ชื่อบัญชี", "ร้านกาแฟเซน").type("เลขที่บัญชี", "999-9-99999-9").type("ธนาคาร", "กรุงไทย")
        // The second account gets a QR image picked as qr.png and is switched on before saving.
        screen.click("อัปโหลดรูป").click("เลือกรูป QR")
        pick(screen, "qr.png", png())
        screen.waitFor("QR รับชำระ").click("เปิดใช้งานบัญชีนี้").click("บันทึก").waitForGone("เปิดใช้งานบัญชีนี้").scrollTo("กรุงไทย")
        val accounts = { synchronized(server) { server.paymentAccounts.associate { it.getString("bank_name") to it } } }
        // The QR picture is stored inline as a data: URI.
        assertTrue(accounts()["กรุงไทย"]!!.getString("qr_image_url").startsWith("data:image/"))
        // The first disable button reached here belongs to the PromptPay account, as its stored
        // active false shows.
        screen.click("ปิดใช้").scrollToTop().waitFor("ปิดการใช้งานบัญชีแล้ว").scrollTo("กรุงไทย")
        assertEquals(listOf("0899999999", "false"), listOf("promptpay_id", "active").map(accounts()["พร้อมเพย์"]!!::getString))
        // The delete tapped here removes the Krungthai account, leaving Kasikorn and PromptPay.
        screen.click("ลบ").waitFor("ตรวจ PIN และลบ")
        "333333".forEach { screen.click("$it") }
        // The staff PIN is refused; the owner's PIN then approves the delete.
        screen.click("ตรวจ PIN และลบ").waitFor("PIN ไม่ถูกต้องหรือไม่มีสิทธิ์อนุมัติ")
        "111111".forEach { screen.click("$it") }
        screen.click("ตรวจ PIN และลบ").scrollToTop().waitFor("ลบบัญชีรับชำระแล้ว")
        assertEquals(setOf("กสิกรไทย", "พร้อมเพย์"), accounts().keys)
    }

    @Test
    fun aLanPrinterIsAssignedToTheDeviceAndPrintsATestPage() {
        printer.start()
        // The printer is set up on device 2, and its form needs scrolling on this screen.
        val screen = settings("ตั้งค่า เครื่องปริ้นใบเสร็จ", device = "เครื่องขาย 2").scrollTo("บันทึกเครื่องพิมพ์")
        screen.type("IP เครื่องพิมพ์", "127.0.0.1").type("ชื่อเครื่องพิมพ์", "เครื่องพิมพ์หลังร้าน").click("บันทึกเครื่องพิมพ์")
        screen.scrollToTop().waitFor("บันทึกเครื่องพิมพ์แล้ว").click("ทดสอบพิมพ์").waitFor("ส่งหน้าทดสอบไปที่เครื่องพิมพ์แล้ว")
        // The saved printer is bound to the id of the device signed in here.
        assertEquals("d1000000-0000-4000-8000-000000000002", synchronized(server) { rows("printers").single { it.getString("name") == "เครื่องพิมพ์หลังร้าน" }.getString("device_id") })
        // The test page's TIS-620 text names the branch and the device code POS-2.
        eventually { printer.received.any { String(it, charset("TIS-620")).let { text -> "ทดสอบเครื่องพิมพ์" in text && "สาขาสยาม - POS-2" in text } } }
    }
}
