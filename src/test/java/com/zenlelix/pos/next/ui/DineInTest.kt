/*
 * Drives the dine-in screens of a phone-sized app, signed in against the in-process POS Web server
 * and printer, and checks the tables, orders, print jobs and QR events the server stores. Each
 * test signs in through dineIn, which first adds table management and QR table ordering to the
 * store's package; most then open table A1 and send one iced latte to its bill through latteOnA1.
 * Server state is read under synchronized(server), as LiveAppTest's helpers require. Direct
 * WebPosClient calls on the same session play a second cashier who changes tables behind the
 * screen.
 */
package com.zenlelix.pos.next.ui

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.zenlelix.pos.next.LiveAppTest
import com.zenlelix.pos.next.ScreenDriver
import com.zenlelix.pos.next.core.push.NativeQrFirebaseService
import com.zenlelix.pos.next.core.webpos.DiningMutationJournal
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Dine-in on a phone's screen, with the store's package including table management and QR ordering. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DineInTest : LiveAppTest() {
    /**
     * Ids of tables A1, A2 and B1, which table() matches against each table's id in every zone.
     */
    private val a1 = "a3000000-0000-4000-8000-000000000001"
    private val a2 = "a3000000-0000-4000-8000-000000000002"
    private val b1 = "a3000000-0000-4000-8000-000000000003"

    private fun dineIn(employee: String = "MGR01", pin: String = "222222"): ScreenDriver {
        // Added before sign-in, so the package the app reads while signing in already holds both
        // features.
        server.includeInPackage("table_management", "qr_table_ordering")
        return signIn(employee, pin, "เครื่องขาย 1").click("ทานที่ร้าน").waitFor("โหมดนั่งโต๊ะ")
    }

    /** A table of the seed's floor, as the stand-in keeps it. */
    private fun table(id: String): JSONObject = rows("zones")
        .flatMap { zone -> zone.getJSONArray("tables").let { tables -> List(tables.length()) { tables.getJSONObject(it) } } }.single { it.getString("id") == id }

    /** Taps the product until its option dialog opens (a tap while the options or the bill still load only says so), then adds it. */
    private fun ScreenDriver.add(product: String): ScreenDriver {
        val end = System.currentTimeMillis() + 20_000
        // Each pass waits for the product, taps it and looks for the add-to-cart button; after 20
        // s the assert fails the test.
        while (!waitFor(product).click(product).has("เพิ่มลงตะกร้า")) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(100) }
        // Returns only once the cart confirms the line, so the next tap acts on the updated cart.
        return click("เพิ่มลงตะกร้า").waitFor("เพิ่มในตะกร้าแล้ว")
    }

    /** Opens table A1 and sends one iced latte to its bill. */
    private fun ScreenDriver.latteOnA1(): ScreenDriver =
        waitFor("A1 (A1)").click("A1 (A1)").waitFor("โต๊ะ A1").add("ลาเต้เย็น").click("เปิดตะกร้า").click("ส่งครัว 1 ชิ้น").waitFor("ลาเต้เย็น × 1")

    @Test
    fun theFloorShowsZonesAndStatusesAndAFreeTableOpensIntoItsOrder() {
        // Three tables are listed across all zones.
        val screen = dineIn().waitFor("รายการโต๊ะ 3")
        assertTrue(screen.has("ระเบียง • ริมสวน") && screen.has("ว่าง"))
        // Filtering to one zone leaves one table, and A1 is not in that zone.
        screen.click("ระเบียง").waitFor("รายการโต๊ะ 1")
        assertFalse(screen.has("A1 (A1)"))
        // Opening a free table closes the list, and the server marks A1 occupied with a session
        // id.
        screen.click("ทุกโซน").click("A1 (A1)").waitForGone("รายการโต๊ะ")
        assertTrue(synchronized(server) { table(a1).optString("status") == "occupied" && table(a1).has("session_id") })
    }

    @Test
    fun draftLinesAreEditedThenSentToTheBillAndOnceToTheKitchen() {
        // Only this test starts the printer, so only here do kitchen tickets reach its bytes.
        printer.start()
        val screen = dineIn().waitFor("A1 (A1)").click("A1 (A1)").waitFor("โต๊ะ A1")
        screen.add("ลาเต้เย็น").click("เลือกสินค้าต่อ").add("อเมริกาโน่").click("เปิดตะกร้า").waitFor("บิลโต๊ะ A1")
        // Removing the americano leaves one line, and + raises the latte to two, so the send
        // button counts 2 items.
        screen.click("ลบรายการ อเมริกาโน่").waitFor("ส่งครัว 1 ชิ้น").click("+").waitFor("ส่งครัว 2 ชิ้น")
        // Two lattes at 65.00 each make the 130.00 bill.
        screen.click("ส่งครัว 2 ชิ้น").waitFor("ลาเต้เย็น × 2").waitFor("฿130.00")
        // Exactly one kitchen job is stored and it reaches printed, so one send gives one kitchen
        // ticket.
        eventually { server.printJobs.count { it.optString("printer_role") == "kitchen" } == 1 && server.printJobs.any { it.optString("printer_role") == "kitchen" && it.optString("status") == "printed" } }
        // The printer's raw bytes are decoded as TIS-620 to find the ticket's heading.
        eventually { printer.received.any { String(it, charset("TIS-620")).contains("ใบสั่งครัว โต๊ะ A1") } }
        // Once lines are sent, the table's status is ordering rather than occupied.
        assertTrue(synchronized(server) { table(a1).optString("status") == "ordering" })
    }

    @Test
    fun cashBelowTheBillIsRefusedAndEnoughPaysItIntoTheShiftAndFreesTheTable() {
        val screen = dineIn().latteOnA1().click("ชำระเงิน ฿65.00").waitFor("ชำระเงินโต๊ะ A1")
        // 50 received against a 65.00 bill is refused.
        screen.click("5").click("0").click("รับเงิน").waitFor("รับเงินไม่พอ")
        // C clears the entry, and then 100 is accepted.
        screen.click("C").click("1").click("0").click("0").click("รับเงิน").waitFor("พิมพ์ใบเสร็จ")
        // The paid order is the single one carrying a client payment id.
        val order = synchronized(server) { rows("orders").single { it.has("client_payment_id") } }
        // 100.00 received against 65.00 leaves 35.00 change, and the order records a fixed shift
        // id.
        assertEquals(listOf("completed", "65.00", "100.00", "35.00", "f1000000-0000-4000-8000-000000000001"),
            listOf("status", "total", "cash_received", "change", "shift_id").map(order::getString))
        // Payment frees the table: its session id is gone.
        assertFalse(synchronized(server) { table(a1).has("session_id") })
        // The order number then shows in the report screen.
        screen.click("ปิด").waitFor("รายการโต๊ะ 3").click("รายงาน").waitFor(order.getString("order_no"))
    }

    @Test
    fun aTransferPaysTheBillAgainstTheAccountsQrAndFreesTheTable() {
        val screen = dineIn().latteOnA1().click("ชำระเงิน ฿65.00").waitFor("ชำระเงินโต๊ะ A1")
        // Transfer, showing the account's QR and confirming completes the payment with no cash
        // entered.
        screen.click("โอนเงิน").click("แสดง QR รับโอน").waitFor("QR สำหรับโอนเงินเข้าร้าน").click("ยืนยันรับเงินโอน").waitFor("พิมพ์ใบเสร็จ")
        val order = synchronized(server) { rows("orders").single { it.has("client_payment_id") } }
        assertEquals(listOf("completed", "bank_transfer"), listOf(order.getString("status"), order.getJSONArray("payment_methods").getString(0)))
        assertFalse(synchronized(server) { table(a1).has("session_id") })
    }

    @Test
    fun aTableBillIsCancelledWithAManagersPinNotAStaffOne() {
        // Signed in as staff STF01, whose own PIN is tried first.
        val screen = dineIn("STF01", "333333").latteOnA1().click("‹ โต๊ะ").waitFor("รายการโต๊ะ 3")
        screen.longClick("A1 (A1)").waitFor("จัดการโต๊ะ A1 (A1)").click("ยกเลิกบิลด้วย PIN").waitFor("ยืนยัน PIN เพื่อยกเลิกบิล")
        "333333".forEach { screen.click(it.toString()) }
        // The staff PIN 333333 is refused, and A1 keeps its bill session.
        screen.click("ยืนยันการยกเลิก").waitFor("PIN ไม่ผ่านการอนุมัติ")
        assertTrue(synchronized(server) { table(a1).has("session_id") })
        "222222".forEach { screen.click(it.toString()) }
        // 222222, the PIN dineIn's default manager MGR01 signs in with, approves the cancel.
        screen.click("ยืนยันการยกเลิก").waitForGone("ยืนยัน PIN เพื่อยกเลิกบิล")
        // Polled, since the dialog can close before the server has freed the table.
        eventually { !table(a1).has("session_id") }
        // The cancelled order is the one holding request_ids, and cancelled_by holds a fixed
        // employee id.
        val order = rows("orders").single { it.has("request_ids") }
        assertEquals(listOf("cancelled", "e1000000-0000-4000-8000-000000000002"), listOf("status", "cancelled_by").map(order::getString))
    }

    @Test
    fun aCancelWhoseAnswerWasLostIsClearedOnceItsTableWasReopenedAfterIt() {
        // Back on the floor before the server is changed behind the app.
        val screen = dineIn().latteOnA1().click("‹ โต๊ะ").waitFor("รายการโต๊ะ 3")
        // The app journaled its cancel and lost the answer; the server cancelled the bill, and another cashier reopened the table.
        val journal = DiningMutationJournal(context)
        // A second client on the same application reads back the session the screen signed in
        // with.
        val client = newClient()
        val session = runBlocking { client.synchronizedShiftSession()!! }
        runBlocking {
            val bill = client.diningBill(session, a1)
            // The journal entry is prepared first, tied to the bill's order and session ids, as if
            // its answer had never come.
            journal.prepare(session, a1, "cancel", bill.orderId, UUID.randomUUID().toString(), emptyMap(), billSessionId = bill.sessionId)
            // The server then cancels the bill with a manager's approval, and A1 is opened again
            // with a new bill.
            client.cancelDiningBill(session, a1, bill, client.approveDiningCancellation(session, bill, "222222"))
            client.openDiningTable(session, a1)
        }
        // Checking the table's status from its menu makes the app compare the journal with the
        // server.
        screen.longClick("A1 (A1)").waitFor("จัดการโต๊ะ A1 (A1)").click("ตรวจสอบสถานะโต๊ะ").waitForGone("จัดการโต๊ะ A1 (A1)")
        // No cancel stays pending for A1 afterwards.
        assertEquals(null, journal.pending(session, a1))
    }

    @Test
    fun aBillMovesWithItsLinesToAFreeTableButNotOntoOneTakenMeanwhile() {
        // The move dialog lists A2 and B1 as targets.
        val screen = dineIn().latteOnA1().click("ย้ายโต๊ะ").waitFor("โต๊ะ A2").waitFor("โต๊ะ B1")
        // A1's bill session id, followed through both move attempts.
        val bill = synchronized(server) { table(a1).getString("session_id") }
        screen.click("โต๊ะ A2").click("ดูรายละเอียดก่อนยืนยันการย้าย")
        // Another client opens A2 while the review is on screen, so A2 is taken before the move is
        // confirmed.
        runBlocking { newClient().let { client -> client.openDiningTable(client.synchronizedShiftSession()!!, a2) } }
        // The refused move goes back to the review step.
        screen.click("ยืนยันการย้ายบิลเดิม").waitFor("ดูรายละเอียดก่อนยืนยันการย้าย")
        // Nothing moved: A1 keeps the bill, and A2 holds a different session.
        assertTrue(synchronized(server) { table(a1).getString("session_id") == bill && table(a2).getString("session_id") != bill })
        screen.click("โต๊ะ B1").click("ดูรายละเอียดก่อนยืนยันการย้าย").click("ยืนยันการย้ายบิลเดิม").waitFor("รายการโต๊ะ 3")
        // The move to the free table B1 carries the same session id and frees A1.
        assertTrue(synchronized(server) { table(b1).getString("session_id") == bill && !table(a1).has("session_id") })
        // B1's cart shows the latte, so the lines moved with the bill.
        screen.click("B1 (B1)").waitFor("โต๊ะ B1").click("เปิดตะกร้า").waitFor("ลาเต้เย็น × 1")
    }

    @Test
    fun anOpenTablesOrderQrIsIssuedOnTheServersOriginPrintedAndSharedButAnExpiredOneIsNotPrinted() {
        val screen = dineIn().latteOnA1().click("QR").waitFor("QR สั่งอาหารโต๊ะ A1")
        // The server holds exactly one issued QR, and sharing must carry its URL.
        val url = synchronized(server) { server.tableOrderQrs.single().getString("order_url") }
        // The URL starts on the server's origin, and the screen shows the QR's expiry.
        assertTrue(url.startsWith("https://pos.example/table-order/") && screen.has("QR หมดอายุ"))
        // The print button's label is the one that holds " QR ".
        screen.click(" QR ")
        // Sharing waits for the print to finish, and its PNG is written off the main thread.
        val end = System.currentTimeMillis() + 20_000
        var started: Intent? = null
        // Taps share every 20 ms until an activity starts, for at most 20 s.
        while (started == null) { assertTrue(System.currentTimeMillis() < end); screen.click("แชร์ QR"); Thread.sleep(20); started = shadowOf(screen.activity.get()).nextStartedActivity }
        // The started intent wraps the share in EXTRA_INTENT, as a chooser does.
        val share = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertFalse(screen.has("พิมพ์ไม่ได้"))
        assertEquals(listOf("image/png", url), listOf(share.type, share.getStringExtra(Intent.EXTRA_TEXT)))
        // A time-to-live of 0 minutes for A1 makes the next QR expire at once.
        synchronized(server) { server.tableQrPolicies[a1] = JSONObject().put("mode", "ttl").put("ttl_minutes", 0) }
        // Reopening A1's QR and printing it shows the error that covers a failed print or an
        // expired QR.
        screen.click("เลือกโต๊ะอื่น").click("A1").waitFor("QR สั่งอาหารโต๊ะ A1").click(" QR ").waitFor("พิมพ์ไม่ได้ หรือ QR หมดอายุ")
    }

    @Test
    fun aCustomersStaffCallPopsUpAndGoingToTheTableOpensItsOrderAndAcknowledgesIt() {
        val screen = dineIn().latteOnA1().click("‹ โต๊ะ").waitFor("รายการโต๊ะ 3")
        // A QR is issued through a separate client so the server has an order URL to raise an
        // event on.
        val url = runBlocking { newClient().let { client -> client.issueTableOrderQr(client.synchronizedShiftSession()!!, a1).orderUrl } }
        // A call_staff event on that URL plays the customer calling from the table.
        server.tableOrderEvent(url, "call_staff")
        // The popup's go-to-table button opens A1's order, where the move button shows.
        screen.waitFor("โต๊ะ A1 เรียกพนักงาน").click("ไปที่โต๊ะ A1").waitFor("ย้ายโต๊ะ")
        // The server's single QR event is then marked went_to_table.
        eventually { server.qrEvents.single().optBoolean("went_to_table") }
    }

    @Test
    fun aPushInTheBackgroundPostsANotificationWhoseTapOpensTheTable() {
        val screen = dineIn().latteOnA1().click("‹ โต๊ะ").waitFor("รายการโต๊ะ 3")
        // Notification permission is granted so the service can post.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Pausing and stopping puts the app in the background before the push arrives.
        screen.activity.pause().stop()
        // The message goes straight to a directly created service, with this tenant, branch and
        // table, a fresh event id and a checkout request.
        Robolectric.buildService(NativeQrFirebaseService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("pos@fcm.googleapis.com").addData("type", "native_qr_event").addData("tenant_id", tenant).addData("branch_id", siam)
                .addData("event_id", UUID.randomUUID().toString()).addData("table_id", a1).addData("event_type", "request_checkout").addData("table_code", "A1").build(),
        )
        // Exactly one notification is posted, titled for the checkout request.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("ลูกค้าเรียกชำระเงิน", notification.extras.getString(Notification.EXTRA_TITLE))
        // Its content intent's saved intent reaches the resumed activity as a new intent, as a tap
        // would deliver it.
        screen.activity.start().resume().newIntent(shadowOf(notification.contentIntent).savedIntent)
        screen.waitFor("ย้ายโต๊ะ")
    }
}
