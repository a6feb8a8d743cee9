package com.zenlelix.pos.next

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.zenlelix.pos.next.core.mdm.NativeDeviceManagementRuntime
import com.zenlelix.pos.next.core.print.NativePrintRuntime
import com.zenlelix.pos.next.core.webpos.WebPosClient
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.posweb.PosWebServer
import stubs.printer.PrinterStandIn

/** Screen tests' base: the stand-in POS Web API and printer in-process, and sign-in through MainActivity. */
abstract class LiveAppTest {
    protected val server = PosWebServer()
    protected val printer = PrinterStandIn()
    protected val context: Context get() = RuntimeEnvironment.getApplication()
    protected val tenant = "7b1c2d3e-4f50-4a61-8b72-93a4b5c6d7e8"
    protected val siam = "b1000000-0000-4000-8000-000000000001"
    protected val pos1 = "d1000000-0000-4000-8000-000000000001"

    @Before fun startStandIns() {
        AndroidKeyStoreStandIn.install(); server.start()
        // FileProvider keeps each authority's folders for the process, and each test has folders of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After fun stopStandIns() {
        ScreenDriver.closeAll(); NativePrintRuntime.stop(); NativeDeviceManagementRuntime.stop(); printer.stop(); server.stop()
    }

    /** Waits up to 20 s for [check], read under the stand-in's lock. */
    protected fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!synchronized(server) { check() }) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(100) }
    }

    /** A small PNG picture, as a phone's gallery would hold. */
    protected fun png(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** Answers the picker the screen opened with a file the app's FileProvider shares. */
    protected fun pick(screen: ScreenDriver, name: String, bytes: ByteArray) {
        val file = File(context.cacheDir, "native-product-capture/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        val uri = FileProvider.getUriForFile(context, "com.zenlelix.pos.next.nativefileprovider", file)
        val activity = shadowOf(screen.activity.get())
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        screen.idle()
    }

    /** The stand-in's rows of the table [name], as it stores them; read them under its lock. */
    protected fun rows(name: String): List<JSONObject> = server.store.getJSONArray(name).let { rows -> List(rows.length()) { rows.getJSONObject(it) } }

    protected fun newClient() = WebPosClient(BuildConfig.WEB_POS_API_URL, context)

    /** Starts MainActivity and signs in through store, branch สาขาสยาม, employee, PIN and [device], to the home screen. */
    protected fun signIn(employeeCode: String, pin: String, device: String): ScreenDriver =
        ScreenDriver().waitFor("รหัสร้าน")
            .type("รหัสร้าน", "ZEN001").click("ถัดไป").waitFor("สาขาสยาม")
            .click("สาขาสยาม").waitFor("ยืนยันพนักงาน")
            .type("รหัสพนักงาน", employeeCode).click("ยืนยันพนักงาน").waitFor("PIN พนักงาน")
            .type("PIN พนักงาน", pin).click("เข้าสู่ระบบ").waitFor(device)
            .click(device).waitFor("ซื้อกลับบ้าน")
}
