/*
 * Checks the ways the app locks itself or updates. The cases are a lapsed store paying by slip
 * before entry, a package that lapses while signed in, device disable and enable commands,
 * developer options under the store's policy, a policy that can't be read, and stable releases
 * offered for install. Tests drive the screens with ScreenDriver, change server state under its
 * lock, and restart the app by stopping the activity and both process runtimes before building a
 * new screen. Slips reach the app through its FileProvider, and installer intents are read from
 * the activities the application starts.
 */
package com.zenlelix.pos.next.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.zenlelix.pos.next.LiveAppTest
import com.zenlelix.pos.next.ScreenDriver
import com.zenlelix.pos.next.core.mdm.NativeDeviceLockStore
import com.zenlelix.pos.next.core.mdm.NativeDeviceManagementRuntime
import com.zenlelix.pos.next.core.print.NativePrintRuntime
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocksAndUpdateTest : LiveAppTest() {
    /**
     * ZEN002 is the server's single other store; it is read on each use.
     */
    private val lapsedStore get() = server.otherStores.single()
    /**
     * The slip file: the header bytes its name gives, padded with 24 zero bytes and holding no
     * picture.
     */
    private val pngHeader = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) + ByteArray(24)
    private val deviceLock = "อุปกรณ์ถูกปิดใช้งานโดย IT"
    private val policyLoading = "ตรวจสอบนโยบายความปลอดภัย"

    /** Signs in to ZEN002, whose package has lapsed, as far as its device step. */
    private fun toLapsedDeviceStep(): ScreenDriver = ScreenDriver().waitFor("รหัสร้าน")
        .type("รหัสร้าน", "ZEN002").click("ถัดไป").waitFor("สาขานิมมาน")
        .click("สาขานิมมาน").waitFor("ยืนยันพนักงาน")
        .type("รหัสพนักงาน", "OWN02").click("ยืนยันพนักงาน").waitFor("PIN พนักงาน")
        .type("PIN พนักงาน", "121212").click("เข้าสู่ระบบ").waitFor("ชำระแพ็กเกจ")

    /** The app starts again: MainActivity leaves the screen, the process's runtimes end, and a new MainActivity starts. */
    private fun restart(screen: ScreenDriver): ScreenDriver {
        // Stopping both runtimes stands in for the process ending, so the new screen starts them
        // afresh.
        screen.activity.pause().stop()
        NativeDeviceManagementRuntime.stop(); NativePrintRuntime.stop()
        return ScreenDriver()
    }

    /**
     * Adds a pending command for pos1 under the server's lock.
     */
    private fun command(id: String, type: String) = synchronized(server) {
        server.deviceCommands.add(JSONObject().put("id", id).put("device_id", pos1).put("command_type", type))
    }

    /** An APK made for the test: a zip holding one entry. */
    private fun apk(): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> zip.putNextEntry(ZipEntry("classes.dex")); zip.write("stable 2.1.5".toByteArray()) }
    }.toByteArray()

    /** Runs the app until it has opened another activity, and returns that activity's intent. */
    private fun startedActivity(screen: ScreenDriver): Intent {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Returns the first activity started since the last read, polling the application so
            // activities the screen starts are seen.
            shadowOf(context as Application).nextStartedActivity?.let { return it }
            assertTrue("no activity started", System.currentTimeMillis() < end)
            screen.idle(50); Thread.sleep(20)
        }
    }

    @Test
    fun aLapsedStorePaysBeforeEntryAndIsLetInOnceItApproves() {
        val screen = toLapsedDeviceStep().click("ชำระแพ็กเกจ").waitFor("เลือกสลิปชำระเงิน")
        // The billing step shows the 590.00 price and the account number to pay into.
        assertTrue(screen.has("฿590.00") && screen.has("เลขบัญชี 111-2-33333-4"))
        screen.click("เลือกสลิปชำระเงิน")
        // A file that only starts like a PNG is accepted as a slip.
        pick(screen, "slip.png", pngHeader)
        screen.waitFor("✓ slip.png").click("ส่งหลักฐานให้ IT").waitFor("ส่งสลิปให้ IT ตรวจสอบแล้ว")
        screen.waitFor("ฝ่าย IT กำลังตรวจสอบหลักฐานการชำระ")
        // Once the slip is sent, the slip picker is gone.
        assertFalse(screen.has("เลือกสลิปชำระเงิน"))
        val request = synchronized(server) { lapsedStore.subscriptionRequests.single() }
        // The server holds one request for the lapsed store, under review.
        assertEquals("under_review", request.getString("status"))
        // Approval on the server alone moves the waiting screen on to the device step.
        server.approveSubscriptionRequest(request.getString("id"))
        screen.waitFor("เครื่องขายนิมมาน").click("เครื่องขายนิมมาน").waitFor("ซื้อกลับบ้าน")
        // The header names the lapsed store, its branch and its device.
        assertTrue(screen.has("ร้านขนมเซน • สาขานิมมาน • NIM-1"))
    }

    @Test
    fun aSlipThatIsNotAnImageIsRefusedAndNothingReachesIt() {
        val screen = toLapsedDeviceStep().click("ชำระแพ็กเกจ").waitFor("เลือกสลิปชำระเงิน")
        screen.click("เลือกสลิปชำระเงิน")
        // A text file is picked as the slip.
        pick(screen, "slip.txt", "โอนแล้ว 590 บาท".toByteArray())
        screen.waitFor("รองรับเฉพาะ JPG, PNG หรือ WebP")
        // The type error leaves the send button taking no taps, and no request reaches the server.
        assertFalse(screen.takesTap("ส่งหลักฐานให้ IT"))
        assertTrue(screen.has("เลือกสลิปชำระเงิน"))
        assertTrue(synchronized(server) { lapsedStore.subscriptionRequests.isEmpty() })
    }

    @Test
    fun aPackageThatLapsesWhileSignedInLocksTheAppButItsBillingPageUntilItsSlipIsApproved() {
        val screen = signIn("OWN01", "111111", "เครื่องขาย 1")
        assertFalse(screen.has("แพ็กเกจหมดอายุ"))
        // Locking the subscription on the server while the app is signed in.
        synchronized(server) { server.store.getJSONObject("subscription").put("locked", true) }
        // Coming back to the app reads the package again.
        screen.activity.pause().resume()
        screen.waitFor("แพ็กเกจหมดอายุ / ระบบถูกระงับ")
        assertTrue(screen.has("ยอดอ้างอิง: ฿590.00"))
        // The billing page opens past the lock, which goes away there.
        screen.click("ไปชำระแพ็กเกจ").waitFor("ค่าบริการต่อรอบ").waitForGone("แพ็กเกจหมดอายุ / ระบบถูกระงับ")
        // The renewal is sent from the bottom of the page, and scrolling back up brings its
        // confirmation into view.
        screen.scrollTo("ต่ออายุ / เปลี่ยนแพ็กเกจ").click("ต่ออายุ / เปลี่ยนแพ็กเกจ").scrollToTop().waitFor("ส่งคำขอแพ็กเกจแล้ว")
        screen.scrollTo("เลือกสลิปชำระเงิน").click("เลือกสลิปชำระเงิน")
        pick(screen, "slip.png", pngHeader)
        screen.click("แจ้งชำระเงินด้วยสลิป").scrollToTop().waitFor("ส่งสลิปให้ IT ตรวจสอบแล้ว")
        // The single request is approved on the server.
        server.approveSubscriptionRequest(synchronized(server) { server.subscriptionRequests.single() }.getString("id"))
        // Back from the billing page the lock goes once the app reads the approved package, with no return to the app.
        screen.click("‹ เพิ่มเติม").waitFor("ซื้อกลับบ้าน").waitForGone("แพ็กเกจหมดอายุ / ระบบถูกระงับ")
    }

    @Test
    fun disableDeviceLocksTheAppAndEnableDeviceLiftsTheLock() {
        // Queued before sign-in, so the lock shows once the device step is done.
        command("m1", "disable_device")
        val screen = signIn("MGR01", "222222", "เครื่องขาย 1").waitFor(deviceLock)
        command("m2", "enable_device")
        // The enable command comes with the next heartbeat, which a restart brings at once.
        val restarted = restart(screen).waitFor("ซื้อกลับบ้าน")
        // The enable command, index 1, is acknowledged after the restart.
        eventually { server.deviceCommands[1].optString("status") == "acknowledged" }
        restarted.waitForGone(deviceLock)
    }

    @Test
    fun aDeviceLockedBeforeARestartStaysLockedAfterIt() {
        command("m1", "disable_device")
        val screen = signIn("MGR01", "222222", "เครื่องขาย 1").waitFor(deviceLock)
        // The disable is acknowledged before the restart, so the lock is stored.
        eventually { server.deviceCommands[0].optString("status") == "acknowledged" }
        // After the restart, home loads and the lock shows again.
        val restarted = restart(screen).waitFor("ซื้อกลับบ้าน").waitFor(deviceLock)
        // A heartbeat with nothing pending leaves the stored lock as it is.
        eventually { NativeDeviceManagementRuntime.lastHealth.value == "healthy" }
        restarted.idle()
        // The lock screen stays, and the lock store for this tenant, branch and POS-1 still
        // reports locked.
        assertTrue(restarted.has(deviceLock))
        assertTrue(NativeDeviceLockStore(context, tenant, siam, "POS-1").isLocked())
    }

    @Test
    fun developerOptionsUnderTheStorePolicyBlockTheAppUntilTheyAreOff() {
        // ADB_ENABLED at 1 is what the guard reports as USB debugging.
        Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 1)
        val screen = signIn("OWN01", "111111", "เครื่องขาย 1").waitFor("ตรวจพบโหมดนักพัฒนา")
        assertTrue(screen.has("ตรวจพบ: USB Debugging"))
        Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0)
        // Coming back to the app reads the setting again.
        screen.activity.pause().resume()
        screen.waitForGone("ตรวจพบโหมดนักพัฒนา")
    }

    @Test
    fun whileTheStorePolicyIsUnknownTheAppWaitsForIt() {
        val screen = signIn("OWN01", "111111", "เครื่องขาย 1").waitForGone(policyLoading)
        // The server can't be reached, and this device never read the policy: the screen and the
        // print agent each read it, so an answer already on its way is stored before it is forgotten.
        server.stop()
        // A second lets a policy answer still on its way be stored before it is wiped.
        Thread.sleep(1_000)
        // Clearing the guard's stored preferences leaves the device with no policy.
        context.getSharedPreferences("zenlelix_android_developer_guard_v1", Context.MODE_PRIVATE).edit().clear().commit()
        screen.activity.pause().resume()
        screen.waitFor(policyLoading)
        // After 6 s with no server the note is still there, so the app keeps waiting.
        Thread.sleep(6_000)
        screen.idle()
        assertTrue(screen.has(policyLoading))
        // Once the server is back the policy loads and the note goes.
        server.start()
        screen.waitForGone(policyLoading)
    }

    @Test
    fun aNewerStableReleaseIsDownloadedCheckedAndHandedToAndroidsInstaller() {
        val apk = apk()
        // Version code 2_014_001 with name 2.1.5, published before the app starts.
        server.publishStableRelease(2_014_001, "2.1.5", apk)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // No sign-in is needed: the update offer shows on the first screen.
        val screen = ScreenDriver().waitFor("อัปเดตพร้อมติดตั้ง")
        assertTrue(screen.has("ดาวน์โหลดเวอร์ชัน 2.1.5"))
        screen.click("อัปเดต")
        val installer = startedActivity(screen)
        // The installer gets ACTION_VIEW with the APK type on the app's FileProvider URI.
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("com.zenlelix.pos.next.nativefileprovider", installer.data!!.authority)
        // Reading that URI gives back exactly the published bytes.
        assertArrayEquals(apk, context.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun anApkWhoseChecksumDiffersIsRefusedAndDeleted() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val screen = signIn("OWN01", "111111", "เครื่องขาย 1")
        // Published after sign-in, with a checksum set to differ from the APK's bytes.
        server.publishStableRelease(2_014_001, "2.1.5", apk(), sha256 = "0".repeat(64))
        screen.click("ประวัติ").waitFor("อัปเดตแอป").click("อัปเดตแอป").click("เปิดตัวติดตั้งอัปเดตของ Android")
        screen.waitFor("ตรวจหาอัปเดตไม่สำเร็จ")
        // The downloaded file, named with the version code, is deleted.
        assertFalse(File(context.cacheDir, "native-updates/zenlelix-pos-2014001.apk").exists())
        // No installer is started.
        assertNull(shadowOf(context as Application).nextStartedActivity)
        assertFalse(screen.has("อัปเดตพร้อมติดตั้ง"))
    }
}
