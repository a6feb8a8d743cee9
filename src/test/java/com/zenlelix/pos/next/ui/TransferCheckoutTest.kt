/*
 * Covers paying a takeaway cart by bank transfer: the PromptPay QR screen, the printed payment
 * notice, confirming the transfer, and two cases where it must not complete. cartWithLatte signs
 * in, adds one latte and opens the cart, and payByTransfer then picks transfer and waits for the
 * QR. Tests check the bytes the printer received, the server's order rows, LiveSaleJournal, and
 * the bill's row in the receipt search and report.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.LiveAppTest
import com.zenlelix.pos.next.ScreenDriver
import com.zenlelix.pos.next.core.offline.DemoReceiptLine
import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.NativeHeldBillStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** On a phone's screen, so the sale grid shows every product of the seed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TransferCheckoutTest : LiveAppTest() {
    /**
     * Iced latte product id; the held-bill test orders it through the client.
     */
    private val latte = "a1000000-0000-4000-8000-000000000001"

    /** Takeaway with one iced latte in the cart, its option dialog taken as it opens. */
    private fun cartWithLatte(): ScreenDriver {
        val screen = signIn("MGR01", "222222", "เครื่องขาย 1").click("ซื้อกลับบ้าน").waitFor("โหมดกลับบ้าน").waitFor("ลาเต้เย็น")
        // Taps the latte every 100 ms until its dialog shows the add button, failing the test
        // after 20 seconds.
        val end = System.currentTimeMillis() + 20_000
        while (!screen.click("ลาเต้เย็น").has("เพิ่มลงตะกร้า")) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(100) }
        // Adds the latte and opens the cart, which shows a 65.00 payment button.
        return screen.click("เพิ่มลงตะกร้า").waitFor("ตะกร้า 1 ชิ้น").click("ตะกร้า 1 ชิ้น")
    }

    /**
     * Needs the cart to total 65.00, since it taps the payment button by that amount.
     */
    private fun ScreenDriver.payByTransfer(): ScreenDriver = click("ชำระเงิน ฿65.00").click("โอนเงิน").click("ยืนยันการชำระเงิน").waitFor("สแกน QR เพื่อชำระเงิน")

    /**
     * Only rows with a client_order_id count as this app's sales.
     */
    private fun sales(): List<JSONObject> = rows("orders")
        .filter { it.has("client_order_id") }

    /** The texts of the last row that starts with the bill's number. */
    private fun ScreenDriver.row(orderNo: String): List<String> = texts().let { texts -> texts.drop(texts.lastIndexOf(orderNo)).take(3) }

    @Test
    fun aTransferShowsTheAccountsPromptPayQrPrintsItsNoticeAndSellsAsATransfer() {
        printer.start()
        val screen = cartWithLatte().payByTransfer().waitFor("QR สำหรับโอนเงินเข้าร้าน")
        // Waits for POS-1 among the server's print agents before asking for the notice.
        eventually { pos1 in server.printAgents.values }
        screen.click("พิมพ์ใบแจ้งชำระเงิน")
        eventually { server.printJobs.any { it.optString("printer_role") == "payment_notice" && it.optString("status") == "printed" } }
        // Decodes each received job as TIS-620, the Thai code page, and requires exactly one to be
        // the payment notice.
        val notice = printer.received.single { "ใบแจ้งชำระเงิน" in String(it, charset("TIS-620")) }
        // The notice names the shop and branch, the 65.00 amount and the receiving account number.
        assertTrue(String(notice, charset("TIS-620")).let { text -> "ร้านกาแฟเซน - สาขาสยาม\n" in text && "฿65.00" in text && "123-4-56789-0" in text })
        // The QR follows as a GS v 0 raster with dots, no wider than the 80 mm paper's 576 dots.
        val raster = String(notice, Charsets.ISO_8859_1).indexOf("\u001Dv0\u0000")
        // Reads the GS v 0 header after its four command bytes: bytes 4 and 5 give the width in
        // bytes, low byte first, and 6 and 7 the height in rows; width bytes 0x48 and 0x00 give
        // 72.
        val (rowBytes, rows) = (notice[raster + 4].toInt() and 0xFF) + (notice[raster + 5].toInt() and 0xFF) * 256 to (notice[raster + 6].toInt() and 0xFF) + (notice[raster + 7].toInt() and 0xFF) * 256
        // 72 bytes a row at 8 dots a byte is the 576-dot limit; the message shows the three values
        // when the check fails.
        assertTrue("$raster $rowBytes $rows", raster > 0 && rowBytes in 1..72 && rows > 0)
        // The raster data, rowBytes × rows bytes after the 8-byte header, must set at least one
        // dot.
        assertTrue(notice.copyOfRange(raster + 8, raster + 8 + rowBytes * rows).any { it != 0.toByte() })
        screen.click("ยืนยันรับเงินโอน").waitFor("บันทึกเงินโอนที่ตรวจสอบแล้ว")
        val order = sales().single()
        // A transfer pays the full 65.00 with no cash received, and bank_transfer is the first
        // payment method.
        assertEquals(listOf("completed", "65.00", "65.00", "0.00", "bank_transfer"),
            listOf("status", "total", "paid_total", "cash_received").map(order::getString) + order.getJSONArray("payment_methods").getString(0))
        val session = runBlocking { newClient().synchronizedShiftSession() }!!
        assertTrue(LiveSaleJournal(context).unresolved(session).isEmpty())
        val orderNo = order.getString("order_no")
        // The receipt search finds the bill, and its row ends with the transfer label.
        screen.click("ปิด").click("ใบเสร็จ").waitFor("บิลในช่วงข้อมูลที่อนุญาต").type("เลขที่บิล", orderNo).click("ค้นหา").waitFor("พบ 1 บิล")
        assertTrue(screen.row(orderNo).any { it.endsWith("เงินโอน") })
        // The report's row for the same bill shows the transfer too.
        screen.click("ปิด").click("รายงาน").waitFor(orderNo)
        assertTrue(screen.row(orderNo).any { it.endsWith("เงินโอน") })
    }

    @Test
    fun withNoActiveAccountTheScreenSaysSoAndNothingSells() {
        // Deactivating every payment account leaves the app nothing to build a QR from.
        synchronized(server) { server.paymentAccounts.forEach { it.put("active", false) } }
        val screen = cartWithLatte().payByTransfer()
        screen.waitFor("ไม่สามารถแสดง QR ได้: กรุณาตรวจสอบบัญชีรับโอนและ PromptPay ที่ตั้งค่าไว้")
        // No order is made when the QR cannot be shown.
        assertTrue(sales().isEmpty())
    }

    /**
     * The held bill's sale id is paid in cash through the client before the screen tries to take
     * it by transfer; the order keeps cash as its only method and the journal keeps the sale in
     * review.
     */
    @Test
    fun aHeldBillTheServerAlreadyMarkedPaidIsNotPaidAgainAndStaysForReview() {
        val screen = cartWithLatte().click("พักบิล").waitFor("พักรายการเรียบร้อย")
        val session = runBlocking { newClient().synchronizedShiftSession() }!!
        // The held bill's sale id becomes the client attempt id of the order paid below.
        val saleId = NativeHeldBillStore(context).all(session).single().saleId
        // The bill was sold under its sale id elsewhere, so the server holds it paid in cash.
        runBlocking {
            val client = newClient()
            val lines = listOf(DemoReceiptLine(latte, "ลาเต้เย็น", 1, Satang.of(6500)))
            val order = client.createTakeawayOrder(session, lines, saleId, Satang.of(6500))
            client.payExistingCash(session, order.id, order.orderNo, lines, Satang.of(6500), saleId, order.total)
        }
        screen.click("บิลพัก (1)").click("เรียกบิล").waitFor("ตะกร้าสินค้า").payByTransfer().waitFor("QR สำหรับโอนเงินเข้าร้าน")
        // The server refuses the second payment with order_already_paid, and the screen forbids
        // selling the bill again.
        screen.click("ยืนยันรับเงินโอน").waitFor("order_already_paid")
        assertTrue(screen.has("ยังไม่ทราบผลการจบบิล ห้ามขายซ้ำ"))
        assertEquals("[\"cash\"]", sales().single().getJSONArray("payment_methods").toString())
        // The journal keeps exactly this sale unresolved, at stage review.
        assertEquals(listOf(saleId to "review"), LiveSaleJournal(context).unresolved(session).map { it.id to it.stage })
    }
}
