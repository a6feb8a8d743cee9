/*
 * Drives the app through a signed-in screen and checks the server's rows to cover opening a shift
 * and reconciling journaled sales. Shift tests reach the shift screen by tapping takeaway without
 * a shift, then compare the opening cash the server stored with what was typed or opened
 * elsewhere. Reconcile tests write a sale into LiveSaleJournal, sometimes with a held bill, before
 * sign-in or before a restart made with ScreenDriver.closeAll. They then check that entry sent,
 * recovered or settled the sale and left the journal stage expected.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.LiveAppTest
import com.zenlelix.pos.next.ScreenDriver
import com.zenlelix.pos.next.core.offline.DemoReceiptLine
import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.NativeHeldBillStore
import com.zenlelix.pos.next.core.webpos.WebPosSession
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** On a phone's screen, so the sale grid shows every product of the seed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShiftAndReconcileTest : LiveAppTest() {
    /**
     * Product id of the iced latte the lines below sell; tests rename or deactivate this same
     * server row.
     */
    private val latte = "a1000000-0000-4000-8000-000000000001"
    /**
     * Device id the server records on a shift opened from a screen signed in as เครื่องขาย 2; the
     * shift tests find that shift by it.
     */
    private val pos2 = "d1000000-0000-4000-8000-000000000002"
    /**
     * One line of two lattes at 6500 satang each, so 13000 satang (130.00) is the total every
     * journaled sale below uses.
     */
    private val lines = listOf(DemoReceiptLine(latte, "ลาเต้เย็น", 2, Satang.of(6500)))

    /** POS-1 of สาขาสยาม as the journal keys it, for a sale journaled before anyone signs in. */
    private val pos1Session = WebPosSession("", tenant, siam, "", "", "", "", "POS-1", null, canOpenShift = false, canSell = false)

    /** The orders the stand-in holds for one journaled sale. */
    private fun ordersOf(attemptId: String) = synchronized(server) { rows("orders").filter { it.optString("client_order_id") == attemptId } }

    /**
     * Fails the test unless the server holds exactly one product row with that id; each caller
     * uses it inside synchronized(server).
     */
    private fun product(id: String) = rows("products").single { it.getString("id") == id }

    /**
     * Tapping takeaway without an open shift shows the prompt to open one; the shift screen's
     * button then reads ฿0.00 because no opening cash is entered yet.
     */
    private fun ScreenDriver.toShiftScreen(): ScreenDriver =
        click("ซื้อกลับบ้าน").waitFor("กรุณาเปิดกะก่อน").click("ไปเปิดกะ").waitFor("เปิดกะ ฿0.00")

    /**
     * A tap with nothing typed and a tap after a worded amount both show the number error and
     * store no shift; typing 500 opens one, whose opening_cash the server keeps as 500.00.
     */
    @Test
    fun theShiftScreenRefusesABlankOrWordedOpeningCashAndOpensTheShiftWithANumber() {
        val screen = signIn("OWN01", "111111", "เครื่องขาย 2").toShiftScreen()
        screen.click("เปิดกะ ฿0.00").waitFor("กรุณาระบุเงินทอนเริ่มต้นเป็นตัวเลข")
        // Editing the field clears the error, but the button still reads ฿0.00 because the worded
        // amount is not taken as a number, so the next tap shows the error again.
        screen.type("เงินทอนเริ่มต้น", "ห้าร้อย").waitForGone("กรุณาระบุเงินทอนเริ่มต้นเป็นตัวเลข")
        screen.click("เปิดกะ ฿0.00").waitFor("กรุณาระบุเงินทอนเริ่มต้นเป็นตัวเลข")
        // Neither refused tap reached the server: no shift row carries this device's id.
        assertTrue(synchronized(server) { rows("shifts").none { it.getString("device_id") == pos2 } })
        // Renaming the latte on the server before the shift opens lets the last step tell a
        // reloaded catalog from the one loaded at sign-in.
        synchronized(server) { product(latte).put("name", "ลาเต้เย็นสูตรใหม่") }
        screen.type("เงินทอนเริ่มต้น", "500").click("เปิดกะ ฿500.00").waitFor("ซื้อกลับบ้าน")
        assertEquals("500.00", synchronized(server) { rows("shifts").single { it.getString("device_id") == pos2 }.getString("opening_cash") })
        // The session carries the shift, so the mode opens, on the catalog loaded again for it.
        screen.click("ซื้อกลับบ้าน").waitFor("โหมดกลับบ้าน").waitFor("ลาเต้เย็นสูตรใหม่")
    }

    /**
     * Another client opens a shift for the same sign-in while the shift screen is shown; the
     * screen's own attempt is refused and the app goes on with that shift, so one shift remains.
     */
    @Test
    fun aShiftAlreadyOpenForTheSessionIsTakenWhenOpeningIsRefused() {
        val screen = signIn("OWN01", "111111", "เครื่องขาย 2").toShiftScreen()
        // Satang.of(30000) is 300.00, the opening cash asserted below instead of the 100 typed on
        // screen.
        runBlocking { newClient().openShift(Satang.of(30000)) }
        screen.type("เงินทอนเริ่มต้น", "100").click("เปิดกะ ฿100.00").waitFor("ซื้อกลับบ้าน")
        assertEquals("300.00", synchronized(server) { rows("shifts").single { it.getString("device_id") == pos2 }.getString("opening_cash") })
        screen.click("ซื้อกลับบ้าน").waitFor("โหมดกลับบ้าน")
    }

    /**
     * Sets up two journaled sales before a restart: one the server created and paid while the
     * journal holds it only as prepared, with a held bill under the same id, and one created,
     * journaled, then cancelled on the server.
     */
    @Test
    fun atARestartASaleTheServerPaidIsRecoveredWithoutASecondOrderAndACancelledOneIsSettled() {
        signIn("MGR01", "222222", "เครื่องขาย 1")
        val client = newClient()
        val session = runBlocking { client.synchronizedShiftSession()!! }
        val journal = LiveSaleJournal(context)
        // The server made and was paid for this sale's order, but the app stopped before it journaled that.
        val paid = UUID.randomUUID().toString()
        // Cash 20000 satang against a 13000 total, so the receipt recovered after the restart must
        // show 70.00 change.
        journal.prepare(session, paid, lines, Satang.of(13000), Satang.of(20000))
        val orderNo = runBlocking {
            val order = client.createTakeawayOrder(session, lines, paid, Satang.of(13000))
            client.payExistingCash(session, order.id, order.orderNo, lines, Satang.of(20000), paid, order.total).receipt.orderNo
        }
        // A held bill under the paid sale's id, which entry must clear once the sale is found
        // paid.
        NativeHeldBillStore(context).hold(session, paid, mapOf(latte to 2), "amount", "")
        // This one's order was journaled, then cancelled on the server.
        val cancelled = UUID.randomUUID().toString()
        journal.prepare(session, cancelled, lines, Satang.of(13000), Satang.of(13000))
        // Unlike the paid sale, this one records the server's order id and number in the journal
        // before the server marks it cancelled.
        runBlocking { client.createTakeawayOrder(session, lines, cancelled, Satang.of(13000)) }.let { journal.orderCreated(session, cancelled, it.id, it.orderNo) }
        synchronized(server) { ordersOf(cancelled).single().put("status", "cancelled") }
        // Closing every screen ends the running app; the next ScreenDriver starts from what the
        // journal and stores kept.
        ScreenDriver.closeAll()

        // Startup reconciliation must land on the paid sale's receipt, found by the order number
        // the server gave it.
        val screen = ScreenDriver().waitFor(orderNo)
        // 200.00 received less the 130.00 total leaves the 70.00 change.
        assertTrue(screen.has("เงินทอน") && screen.has("70.00"))
        // Recovery reused the existing order: only the one created before the restart exists for
        // this attempt id.
        assertEquals(1, ordersOf(paid).size)
        assertEquals(listOf("confirmed", "resolved_cancelled"), listOf(paid, cancelled).map { journal.stage(session, it) })
        // Settling the paid sale also removed its held bill.
        assertTrue(NativeHeldBillStore(context).all(session).isEmpty())
    }

    @Test
    fun aSaleTheServerNeverReceivedIsSentOnceAtEntry() {
        val attempt = UUID.randomUUID().toString()
        LiveSaleJournal(context).prepare(pos1Session, attempt, lines, Satang.of(13000), Satang.of(15000))
        val screen = signIn("MGR01", "222222", "เครื่องขาย 1").waitFor("เลขที่บิล")
        val order = ordersOf(attempt).single()
        // The server completes the order with 150.00 received and files it in the shift whose id
        // is checked here.
        assertEquals(listOf("completed", "150.00", "f1000000-0000-4000-8000-000000000001"), listOf("status", "cash_received", "shift_id").map(order::getString))
        assertTrue(screen.has(order.getString("order_no")))
        assertEquals("confirmed", LiveSaleJournal(context).stage(pos1Session, attempt))
    }

    /**
     * With the latte inactive, the server refuses the journaled sale with product_unavailable; the
     * sale stays in review and is warned of in takeaway and at logout until the product is active
     * again and the retry completes it.
     */
    @Test
    fun aSaleTheServerRefusesGoesToReviewWhichWarnsAtTheModesAndLogoutUntilARetrySettlesIt() {
        synchronized(server) { product(latte).put("active", false) }
        val attempt = UUID.randomUUID().toString()
        LiveSaleJournal(context).prepare(pos1Session, attempt, lines, Satang.of(13000), Satang.of(13000))
        val screen = signIn("MGR01", "222222", "เครื่องขาย 1").waitFor("ยังตรวจสอบไม่สำเร็จ: POS API: product_unavailable")
        screen.waitFor("฿130.00 · ยังไม่ยืนยันกับ Server")
        // Back from review, takeaway still warns of one unconfirmed bill.
        screen.click("ย้อนกลับ").click("ซื้อกลับบ้าน").waitFor("มีบิลที่ยังไม่ยืนยันกับ Server 1 รายการ")
        // Logout shows the same warning, and its button leads back to the review screen with the
        // retry.
        screen.click("ย้อนกลับ").click("ออกจากระบบ").waitFor("มีบิลที่ยังไม่ยืนยันกับ Server 1 รายการ").click("ไปตรวจสอบบิล").waitFor("ตรวจสอบบิลอีกครั้ง")
        // The refused attempt left no order on the server.
        assertTrue(ordersOf(attempt).isEmpty())
        synchronized(server) { product(latte).put("active", true) }
        // The retry succeeds now the latte is active, and the row labelled with the attempt id's
        // first eight characters leaves the list.
        screen.click("ตรวจสอบบิลอีกครั้ง").waitFor("เลขที่บิล").waitForGone("บิล ${attempt.take(8)}")
        assertEquals("completed", ordersOf(attempt).single().getString("status"))
        assertEquals("confirmed", LiveSaleJournal(context).stage(pos1Session, attempt))
    }

    /**
     * Opening a 200 shift from the More page must reload the catalog too: the name changed on the
     * server after sign-in shows in takeaway.
     */
    @Test
    fun aShiftOpenedOnTheMorePageReloadsTheCatalogForTheVerifiedSession() {
        val screen = signIn("OWN01", "111111", "เครื่องขาย 2")
        synchronized(server) { product(latte).put("name", "ลาเต้เย็นสูตรใหม่") }
        screen.click("ประวัติ").waitFor("ยังไม่ได้เปิดกะ").click("เปิดกะ").type("เงินทอนเริ่มต้น", "200").click("เปิดกะ").waitFor("เปิดกะสำเร็จ")
        eventually { rows("shifts").any { it.getString("device_id") == pos2 } }
        screen.click("ขาย").click("ซื้อกลับบ้าน").waitFor("โหมดกลับบ้าน").waitFor("ลาเต้เย็นสูตรใหม่")
    }
}
