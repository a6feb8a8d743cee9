/*
 * Covers the pages under the History tab on a phone-sized screen: shift close, sales summary,
 * receipt reprint, members, taxpayers, tax invoices, tables and package payment. Most tests start
 * from more(), which signs in as MGR01 on device 1 and opens a page by its caption; the package
 * test signs in as the owner instead. After the screen confirms an action, tests read the fake
 * server's records under synchronized(server). They compare the stored fields, not only the text
 * shown.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.LiveAppTest
import com.zenlelix.pos.next.ScreenDriver
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The pages of the More tab (History in the bottom menu), on a phone's screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MoreTabTest : LiveAppTest() {
    /**
     * Callers get a driver already on the chosen page, and waiting for the page to load is left to
     * their own waitFor.
     */
    private fun more(page: String): ScreenDriver = signIn("MGR01", "222222", "เครื่องขาย 1").click("ประวัติ").click(page)

    @Test
    fun aShiftIsClosedWithTheCountedCashNotAnEmptyFieldAndTheHistoryShowsIt() {
        // The first ปิดกะ opens the close dialog and the second submits it. An empty counted-cash
        // field is refused with a prompt.
        val screen = more("เปิด / ปิดกะ").waitFor("กะเปิดอยู่").click("ปิดกะ").click("ปิดกะ").waitFor("กรุณาระบุเงินสดที่นับได้")
        // After closing, the history shows the typed 800 as ฿800.00, and the page falls back to no
        // shift open.
        screen.type("เงินสดที่นับได้ (บาท)", "800").click("ปิดกะ").waitFor("ปิดกะสำเร็จ").waitFor("นับได้ ฿800.00")
        assertTrue(screen.has("ยังไม่ได้เปิดกะ"))
        // The stored shift keeps the amount with two decimals and the signed-in manager's name as
        // closer.
        val closed = synchronized(server) { server.closedShifts.single { it.getString("id") == "f1000000-0000-4000-8000-000000000001" } }
        assertEquals(listOf("800.00", "สมหญิง ผู้จัดการ"), listOf("actual_cash", "closed_by_name").map(closed::getString))
    }

    @Test
    fun theSalesSummaryTotalsTheDaysBills() {
        // The Siam branch's bills, the cancelled one among them, are made today.
        synchronized(server) { rows("orders").filter { it.getString("order_no").startsWith("SIAM") }.forEach { it.put("created_at", Instant.now().toString()) } }
        // Each value is the text right after its label in texts(), so label and value must be
        // adjacent, and the first occurrence of a label wins.
        val screen = more("สรุปยอดขาย").waitFor("ยอดขายสุทธิ")
        // The figures agree: net ฿430 is ฿440 before discount minus the ฿10 discount, and it also
        // equals ฿375 cash plus ฿55 transfer. The cancelled ฿65 is reported apart.
        assertEquals(listOf("฿430.00", "฿440.00", "4", "฿375.00", "฿55.00", "฿10.00", "฿65.00"),
            listOf("ยอดขายสุทธิ", "ยอดขายก่อนส่วนลด", "จำนวนบิล", "เงินสด", "เงินโอน", "ส่วนลด", "บิลยกเลิก").map { screen.texts()[screen.texts().indexOf(it) + 1] })
    }

    @Test
    fun aReceiptFoundByItsNumberIsReprintedOnTheReceiptPrinter() {
        printer.start()
        // The first bill must vanish before the 0007 bill is awaited, so the list was replaced by
        // the search rather than added to.
        val screen = more("ใบเสร็จย้อนหลัง").waitFor("SIAM-20261216-0001").type("ค้นหาเลขบิล", "0007").click("ค้นหา")
            .waitForGone("SIAM-20261216-0001").waitFor("SIAM-20261215-0007")
        assertFalse(screen.has("SIAM-20261216-0001"))
        screen.click("SIAM-20261215-0007").waitFor("พิมพ์ใบเสร็จ").click("พิมพ์ใบเสร็จ").waitFor("ส่งพิมพ์ใบเสร็จ SIAM-20261215-0007 แล้ว")
        // The printed bytes, decoded as TIS-620, carry a reprint marker with the bill number.
        eventually { printer.received.any { "ใบเสร็จ (พิมพ์ซ้ำ) SIAM-20261215-0007" in String(it, charset("TIS-620")) } }
    }

    @Test
    fun membersAreSearchedAddedWithANameAndEdited() {
        // Searching ธนา must hide the other member.
        val screen = more("สมาชิก").waitFor("กมลา ใจดี").type("ค้นหาชื่อ / เบอร์โทร / อีเมล", "ธนา").click("ค้นหา").waitForGone("กมลา ใจดี")
        // Saving the add form with no name is refused.
        screen.click("+ เพิ่มสมาชิก").click("บันทึก").waitFor("กรุณาระบุชื่อสมาชิก")
        screen.type("ชื่อสมาชิก", "วีระ ชงดี").type("เบอร์โทร", "0833333333").click("บันทึก").waitFor("บันทึกสมาชิกแล้ว")
        // Tapping the found member opens its editor, where the points are set to 60.
        screen.click("ธนา รักกาแฟ").type("คะแนน", "60").click("บันทึก").waitFor("60")
        // Each member maps by name to phone/points, so one assertion shows the new member at 0
        // points and the edited one at 60.
        val members = synchronized(server) { server.members.associate { it.getString("name") to it.getString("phone") + "/" + it.getInt("points") } }
        assertEquals(listOf("0833333333/0", "0822222222/60"), listOf(members["วีระ ชงดี"], members["ธนา รักกาแฟ"]))
    }

    @Test
    fun aTaxpayerNeedsItsNameAddressAndThirteenDigitTaxIdAndTakesItsAreaFromThePostalCode() {
        // An empty save names all three required parts: name, address, and an area picked from the
        // postal code.
        val screen = more("ใบกำกับภาษี").click("+ เพิ่มรายการใหม่").click("บันทึก").waitFor("กรุณากรอกชื่อ ที่อยู่ และเลือกพื้นที่จากรหัสไปรษณีย์")
        // The tax id typed first has only 12 digits.
        screen.type("ชื่อสำหรับออกภาษี", "ร้านสมใจ").type("เลขผู้เสียภาษี 13 หลัก", "010555800000").type("รหัสไปรษณีย์", "10330")
        // Postal code 10330 offers a subdistrict · district · province suggestion, and picking it
        // fills the area fields checked below.
        screen.waitFor("ลุมพินี · ปทุมวัน · กรุงเทพมหานคร").click("ลุมพินี · ปทุมวัน · กรุงเทพมหานคร").type("ที่อยู่ผู้เสียภาษี", "1 ซอยสมใจ")
        // The 12-digit id passes the form but fails with invalid_tax_id; the 13-digit id is then
        // accepted.
        screen.click("บันทึก").waitFor("บันทึกทะเบียนผู้เสียภาษีไม่สำเร็จ: invalid_tax_id")
        screen.type("เลขผู้เสียภาษี 13 หลัก", "0105558000002").click("บันทึก").waitFor("เพิ่มทะเบียนผู้เสียภาษีสำเร็จ").waitFor("ร้านสมใจ")
        val profile = synchronized(server) { server.taxProfiles.single { it.getString("display_name") == "ร้านสมใจ" } }
        assertEquals(listOf("0105558000002", "10330", "ลุมพินี", "ปทุมวัน"), listOf("tax_id", "postal_code", "subdistrict", "district").map(profile::getString))
    }

    @Test
    fun aTaxInvoiceIsIssuedForABillWithAManagersPinNotAStaffOne() {
        printer.start()
        val screen = more("ใบกำกับภาษี").waitFor("บริษัท ตัวอย่าง จำกัด").click("ออกใบกำกับ").waitFor("SIAM-20261216-0002").click("SIAM-20261216-0002")
        // The staff PIN is refused, and no invoice is stored.
        screen.type("PIN Owner/Manager", "333333").click("ออกใบกำกับ").waitFor("PIN Owner/Manager ไม่ถูกต้อง")
        assertTrue(synchronized(server) { server.taxInvoices.isEmpty() })
        // The manager's PIN issues the first number, TAX-000001, which is stored with the bill's
        // receipt id and the approver's id and then printed.
        screen.type("PIN Owner/Manager", "222222").click("ออกใบกำกับ").waitFor("ออก/ส่งพิมพ์ใบกำกับภาษี TAX-000001 แล้ว")
        val invoice = synchronized(server) { server.taxInvoices.single() }
        assertEquals(listOf("a5000000-0000-4000-8000-000000000002", "e1000000-0000-4000-8000-000000000002"), listOf("receipt_id", "approved_by").map(invoice::getString))
        eventually { printer.received.any { "ใบกำกับภาษี TAX-000001" in String(it, charset("TIS-620")) } }
    }

    @Test
    fun tablesAreAddedOneAndSeveralAtATime() {
        // Table management is added to the package first; without it this page shows only the lock
        // dialog.
        server.includeInPackage("table_management")
        val screen = more("จัดการโต๊ะ").waitFor("A1").click("+ เพิ่มทีละรายการ").type("ชื่อโต๊ะ", "C1").click("เพิ่มโต๊ะ").waitFor("เพิ่มโต๊ะสำเร็จ 1 รายการ")
        // Prefix D with count 3 makes D1, D2 and D3.
        screen.click("+ เพิ่มหลายรายการ").type("ชื่อนำหน้าโต๊ะ", "D").type("จำนวนโต๊ะที่ต้องการเพิ่ม", "3").click("เพิ่มโต๊ะ").waitFor("เพิ่มโต๊ะสำเร็จ 3 รายการ")
        // Table codes are gathered across every zone, and the whole list becomes the failure
        // message.
        val codes = synchronized(server) { rows("zones").flatMap { zone -> zone.getJSONArray("tables").let { tables -> List(tables.length()) { tables.getJSONObject(it).getString("code") } } } }
        assertTrue(codes.toString(), codes.containsAll(listOf("C1", "D1", "D2", "D3")))
    }

    @Test
    fun aPackageIsRequestedAndItsSlipSentButTheStoreStaysAsPaidUntilItIsApproved() {
        // The owner picks Pro; scrolling is needed because the page is taller than the phone
        // screen.
        val screen = signIn("OWN01", "111111", "เครื่องขาย 1").click("ประวัติ").click("ชำระแพ็กเกจ").scrollTo("Pro").click("Pro")
        screen.scrollTo("ต่ออายุ / เปลี่ยนแพ็กเกจ").click("ต่ออายุ / เปลี่ยนแพ็กเกจ").scrollToTop().waitFor("ส่งคำขอแพ็กเกจแล้ว")
        screen.scrollTo("เลือกสลิปชำระเงิน").click("เลือกสลิปชำระเงิน")
        // The file pick is answered with slip.png.
        pick(screen, "slip.png", png())
        screen.click("แจ้งชำระเงินด้วยสลิป").scrollToTop().waitFor("ส่งสลิปให้ IT ตรวจสอบแล้ว")
        val request = synchronized(server) { server.subscriptionRequests.single() }
        // The request is stored under_review with evidence, while the store's expiry is left
        // unchanged until approval.
        assertEquals(listOf("Pro", "under_review", "true"), listOf("package_name", "status", "has_evidence").map(request::getString))
        assertEquals("2027-12-31T00:00:00Z", synchronized(server) { server.store.getJSONObject("subscription").getString("expires_at") })
    }
}
