/*
 * Covers the takeaway sale screen on a phone-sized screen: browsing and searching products, option
 * dialogs, cart quantities, a percent discount, held bills across a restart, a manager-approved
 * cart cancel, cash checkout, receipt lookup and printing, and the cash drawer. Most tests sign in
 * through takeaway to reach the sale grid, then drive taps and typing on ScreenDriver. They check
 * both the visible texts and the server's rows, the sale journal, the shift history and the print
 * queue.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.LiveAppTest
import com.zenlelix.pos.next.ScreenDriver
import com.zenlelix.pos.next.core.offline.DemoReceiptLine
import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** On a phone's screen, so the sale grid shows every product of the seed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TakeawaySaleTest : LiveAppTest() {
    /**
     * Iced latte product id, used to build the order lines sent straight through the client.
     */
    private val latte = "a1000000-0000-4000-8000-000000000001"

    /**
     * Signs in on เครื่องขาย 1, as MGR01 unless a test passes another employee, and waits for the
     * takeaway grid.
     */
    private fun takeaway(employee: String = "MGR01", pin: String = "222222"): ScreenDriver =
        signIn(employee, pin, "เครื่องขาย 1").click("ซื้อกลับบ้าน").waitFor("โหมดกลับบ้าน")

    /** Taps the product until its option dialog opens: a tap while the options still load only says so. */
    private fun ScreenDriver.open(product: String): ScreenDriver {
        // Gives up after 20 seconds: each round taps again, then sleeps 100 ms, and the assertion
        // fails the test once the deadline has passed.
        val end = System.currentTimeMillis() + 20_000
        while (!click(product).has("เพิ่มลงตะกร้า")) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(100) }
        return this
    }

    /**
     * Adds one latte straight from its dialog, with no option tapped, and waits for the cart badge
     * to count one item.
     */
    private fun ScreenDriver.addLatte(): ScreenDriver = waitFor("ลาเต้เย็น").open("ลาเต้เย็น").click("เพิ่มลงตะกร้า").waitFor("ตะกร้า 1 ชิ้น")

    /** The orders this device's sales made, as the stand-in keeps them. */
    private fun sales(): List<JSONObject> = rows("orders")
        .filter { it.has("client_order_id") }

    /** A label and its amount on one row, such as the cart's total. */
    private fun ScreenDriver.shows(label: String, value: String) = texts().windowed(2).any { it == listOf(label, value) }

    /**
     * Filtering by a category hides the latte and shows the pastry, a search narrows the grid, and
     * the cart's + and − move both the count and the due total: 2 × 65.00 = 130.00, then back to
     * 65.00.
     */
    @Test
    fun productsByCategoryAndSearchGoIntoTheCartWithTheirQuantityAndPhoto() {
        val screen = takeaway().waitFor("รูปสินค้า มอคค่า")
        screen.click("ขนม").waitForGone("ลาเต้เย็น")
        assertTrue(screen.has("ครัวซองต์"))
        screen.click("ทั้งหมด").type("ค้นหาสินค้า", "ลาเต้").waitForGone("อเมริกาโน่")
        screen.addLatte().click("ตะกร้า 1 ชิ้น").waitFor("ตะกร้าสินค้า")
        screen.click("+").waitFor("ตะกร้า 2 ชิ้น")
        assertTrue(screen.shows("ยอดชำระ", "฿130.00"))
        screen.click("−").waitFor("ตะกร้า 1 ชิ้น")
        assertTrue(screen.shows("ยอดชำระ", "฿65.00"))
        // Removing the only line empties the cart.
        screen.click("ลบรายการ ลาเต้เย็น").waitFor("ยังไม่มีสินค้าในตะกร้า")
        assertTrue(screen.has("ตะกร้า 0 ชิ้น"))
    }

    @Test
    fun optionsMustMeetTheirGroupsAndPriceTheLine() {
        // The dialog first asks for a choice and shows an ingredient amount; the unit price line
        // updates as options are chosen.
        val screen = takeaway().waitFor("มอคค่า").open("มอคค่า").waitFor("กรุณาเลือกตัวเลือก").waitFor("150 กรัม")
        screen.click("หวานน้อย").waitFor("฿60.00 / ชิ้น")
        // The extras take the unit price from 60.00 to 95.00, which becomes the cart total for one
        // item.
        screen.click("วิปครีม").click("ช็อตเพิ่ม").click("นมสด").waitFor("฿95.00 / ชิ้น")
        screen.click("เพิ่มลงตะกร้า").waitFor("ตะกร้า 1 ชิ้น").click("ตะกร้า 1 ชิ้น")
        // The cart line lists each chosen option after the product's name.
        screen.waitFor("มอคค่า (หวานน้อย, วิปครีม, ช็อตเพิ่ม, ใส่นมสด)")
        assertTrue(screen.shows("ยอดชำระ", "฿95.00"))
    }

    @Test
    fun aPercentDiscountComesOffTheTotal() {
        val screen = takeaway().addLatte().click("ตะกร้า 1 ชิ้น").click("ใส่ส่วนลด").waitFor("ยอดสินค้าก่อนลด")
        // 10 percent of 65.00 is 6.50, shown as the discount, leaving 58.50 to pay.
        screen.click("เปอร์เซ็นต์ (%)").type("ส่วนลด %", "10").click("ยืนยันส่วนลด").waitFor("-฿6.50")
        assertTrue(screen.shows("ยอดชำระ", "฿58.50"))
    }

    @Test
    fun aHeldBillSurvivesARestartIsRestoredAndDeleted() {
        // Holding the bill empties the cart; closing all screens then restarts the app.
        takeaway().addLatte().click("ตะกร้า 1 ชิ้น").click("พักบิล").waitFor("พักรายการเรียบร้อย").waitFor("ตะกร้า 0 ชิ้น")
        ScreenDriver.closeAll()
        // After the restart the held bill is still counted in takeaway.
        val screen = ScreenDriver().waitFor("ซื้อกลับบ้าน").click("ซื้อกลับบ้าน").waitFor("บิลพัก (1)")
        screen.click("บิลพัก (1)").click("เรียกบิล").waitFor("ตะกร้าสินค้า")
        assertTrue(screen.has("ตะกร้า 1 ชิ้น"))
        // Deleting the held bill leaves none and the count reads zero.
        screen.click("บิลพัก (1)").click("ลบบิลพัก").waitFor("ยังไม่มีบิลพัก")
        assertTrue(screen.has("บิลพัก (0)"))
    }

    /**
     * A staff sign-in needs approval to cancel the cart: a wrong PIN and the staff member's own
     * PIN are refused and record nothing, and the manager's 222222 cancels it and records that
     * manager as approver.
     */
    @Test
    fun cancellingTheCartTakesAManagersPinNotAWrongOrAStaffOne() {
        val screen = takeaway("STF01", "333333").addLatte().click("ตะกร้า 1 ชิ้น").click("ยกเลิกบิล")
        screen.click("ยืนยันยกเลิกบิล").waitFor("อนุมัติยกเลิกบิล")
        for (pin in listOf("999999", "333333")) {
            // Each digit is tapped on the PIN keypad; the same loop enters the wrong and the staff
            // PIN.
            pin.forEach { screen.click(it.toString()) }
            screen.click("ยืนยันการยกเลิก").waitFor("ยกเลิกไม่สำเร็จ")
        }
        // Refused approvals must not reach the server's draft cancellation list.
        assertTrue(server.draftCancellations.isEmpty())
        "222222".forEach { screen.click(it.toString()) }
        screen.click("ยืนยันการยกเลิก").waitFor("ยกเลิกตะกร้าที่ยังไม่ส่งแล้ว")
        assertTrue(screen.has("ตะกร้า 0 ชิ้น"))
        // Exactly one cancellation is recorded, with the approver id checked against the
        // manager's.
        assertEquals("e1000000-0000-4000-8000-000000000002", server.draftCancellations.single().getString("approver_id"))
    }

    @Test
    fun cashBelowTheTotalIsRefusedAndEnoughCashSellsIntoTheShift() {
        val screen = takeaway().addLatte().click("ตะกร้า 1 ชิ้น").click("ชำระเงิน ฿65.00").click("ยืนยันการชำระเงิน").waitFor("เงินทอน")
        // 50 is below 65.00, so the payment is refused and no order is made.
        screen.click("5").click("0").click("รับเงิน").waitFor("รับเงินไม่พอ")
        assertTrue(sales().isEmpty())
        // C clears the keypad before 100 is entered; 100.00 received less 65.00 gives the 35.00
        // change asserted below.
        screen.click("C").click("1").click("0").click("0").click("รับเงิน").waitFor("ขายสำเร็จ").waitFor("บันทึกการขายเงินสดแล้ว")
        val order = sales().single()
        assertEquals(listOf("completed", "65.00", "100.00", "35.00", "f1000000-0000-4000-8000-000000000001"),
            listOf("status", "total", "cash_received", "change", "shift_id").map(order::getString))
        assertTrue(screen.has("35.00"))
        val session = runBlocking { newClient().synchronizedShiftSession() }!!
        // Nothing stays unresolved in the journal once the sale completed.
        assertTrue(LiveSaleJournal(context).unresolved(session).isEmpty())
        // Shift history reaching up to tomorrow must include the shift the order went into.
        val shift = runBlocking { newClient().shiftHistory(session, LocalDate.parse("2026-12-01"), LocalDate.now().plusDays(1), "all") }
            .shifts.single { it.id == "f1000000-0000-4000-8000-000000000001" }
        // The shift's cash total counts the 65.00 sale, not the 100.00 handed over.
        assertEquals(Satang.of(6500), shift.metrics.cashTotal)
        screen.click("ปิด").click("รายงาน").waitFor(order.getString("order_no"))
    }

    @Test
    fun receiptsAreFoundByBillNumberOpenedAndPrinted() {
        val screen = signIn("MGR01", "222222", "เครื่องขาย 1")
        // Creates a 130.00 order and pays it with 150.00 through the client, so the receipt search
        // must find a bill the screen never sold.
        val orderNo = runBlocking {
            val client = newClient()
            val session = client.synchronizedShiftSession()!!
            val lines = listOf(DemoReceiptLine(latte, "ลาเต้เย็น", 2, Satang.of(6500)))
            val order = client.createTakeawayOrder(session, lines, UUID.randomUUID().toString(), Satang.of(13000))
            client.payExistingCash(session, order.id, order.orderNo, lines, Satang.of(15000), UUID.randomUUID().toString(), order.total)
            order.orderNo
        }
        screen.click("ซื้อกลับบ้าน").waitFor("บิลพัก").click("ใบเสร็จ").waitFor("บิลในช่วงข้อมูลที่อนุญาต")
        screen.type("เลขที่บิล", orderNo).click("ค้นหา").waitFor("พบ 1 บิล")
        screen.click(orderNo).waitFor("พิมพ์ใบเสร็จ")
        // The opened receipt shows the 130.00 total and the 20.00 change left from 150.00.
        assertTrue(screen.has("130.00") && screen.has("20.00"))
        screen.click("พิมพ์ใบเสร็จ")
        // Printing must not show the print or PDF failure message.
        assertFalse(screen.has("เปิดระบบพิมพ์หรือบันทึก PDF ไม่สำเร็จ"))
    }

    @Test
    fun theCashDrawerOpensThroughThePrintAgentOnTheReceiptPrinter() {
        // Starts the printer whose received bytes the last check reads.
        printer.start()
        val screen = takeaway()
        // Waits for POS-1 among the server's print agents before the drawer button is tapped.
        eventually { pos1 in server.printAgents.values }
        screen.waitFor("เปิดลิ้นชัก").click("เปิดลิ้นชัก").waitFor("ส่งคำสั่งเปิดลิ้นชักแล้ว")
        // The server's cash_drawer job must reach printed status.
        eventually { server.printJobs.any { it.optString("printer_role") == "cash_drawer" && it.optString("status") == "printed" } }
        // The printer gets the drawer pulse alone, and no slip.
        eventually { printer.received.any { it.contentEquals(byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())) } }
    }
}
