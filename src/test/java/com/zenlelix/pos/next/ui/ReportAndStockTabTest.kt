/*
 * Covers the report tab's sales for a chosen day and the stock tab's products and ingredients, on
 * a phone-sized screen. Orders are moved to today by rewriting created_at on the fake server
 * before sign-in, so the day the report opens on finds them. Approvals are tried first with a
 * staff PIN typed on the keypad, then with an approver's PIN. Each result is checked in server
 * rows fetched through row().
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

/** The report tab's sales records and the stock tab's products and ingredients, on a phone's screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReportAndStockTabTest : LiveAppTest() {
    /**
     * Returns the one row of the named table whose key equals value, read under the server's lock.
     * No match or several matches throw.
     */
    private fun row(name: String, key: String, value: String) = synchronized(server) { rows(name).single { it.getString(key) == value } }

    /**
     * Stock is reached as MGR01 on device 1 and awaited until the product list shows อเมริกาโน่.
     */
    private fun stock(): ScreenDriver = signIn("MGR01", "222222", "เครื่องขาย 1").click("สต็อก").waitFor("อเมริกาโน่")

    @Test
    fun theReportListsTheBillsOfTheChosenDayWithTheirTotalsAndOpensOneToPrint() {
        // The Siam branch's bills are made today; the cancelled one stays out of the report.
        synchronized(server) { rows("orders").filter { it.getString("order_no").startsWith("SIAM") }.forEach { it.put("created_at", Instant.now().toString()) } }
        val screen = signIn("MGR01", "222222", "เครื่องขาย 1").click("รายงาน").waitFor("รวม 4 บิล")
        // The four totals, ฿175 + ฿55 + ฿110 + ฿90, add up to the ฿430 net that the sales summary
        // gives for the same bills.
        assertTrue(listOf("฿175.00", "฿55.00", "฿110.00", "฿90.00").all(screen::has))
        assertFalse(screen.has("SIAM-20261216-0003"))
        // Printing from the opened bill must not show the print-or-PDF failure message.
        screen.click("SIAM-20261215-0007").waitFor("ยอดสุทธิ").click("พิมพ์ใบเสร็จ")
        assertFalse(screen.has("เปิดระบบพิมพ์หรือบันทึก PDF ไม่สำเร็จ"))
        // ‹ moves to the previous day, which holds no bills.
        screen.click("ปิด").click("‹").waitFor("ไม่มีรายการขายในช่วงวันที่นี้")
        assertTrue(screen.has("รวม 0 บิล"))
    }

    @Test
    fun aSalesRecordIsDeletedWithAnApproversPinNotAStaffOne() {
        // Only this order is moved to today, so the list holds it alone.
        row("orders", "order_no", "SIAM-20261216-0001").put("created_at", Instant.now().toString())
        val screen = signIn("MGR01", "222222", "เครื่องขาย 1").click("รายงาน").waitFor("SIAM-20261216-0001")
        screen.swipeLeft("SIAM-20261216-0001").click("ลบบิล").waitFor("อนุมัติลบบิล")
        "333333".forEach { screen.click("$it") }
        // The staff PIN is refused, and the order stays completed.
        screen.click("อนุมัติลบบิล").waitFor("PIN ไม่ผ่านหรือไม่มีสิทธิ์ลบบิล")
        assertEquals("completed", row("orders", "order_no", "SIAM-20261216-0001").getString("status"))
        "111111".forEach { screen.click("$it") }
        screen.click("อนุมัติลบบิล").waitForGone("SIAM-20261216-0001")
        val order = row("orders", "order_no", "SIAM-20261216-0001")
        // The approver's id is stored as deleted_by along with status deleted.
        assertEquals(listOf("deleted", "e1000000-0000-4000-8000-000000000001"), listOf("status", "deleted_by").map(order::getString))
    }

    @Test
    fun productsAndIngredientsAreSearchedByName() {
        val screen = stock().type("ค้นหาสินค้า / SKU", "ครัว").click("ค้นหา").waitForGone("อเมริกาโน่")
        assertTrue(screen.has("ครัวซองต์"))
        // The search field keeps its words across the two lists.
        screen.click("วัตถุดิบ").type("ครัว", "นม").click("ค้นหา").waitFor("นมสด")
        assertFalse(screen.has("เมล็ดกาแฟคั่วกลาง"))
    }

    @Test
    fun aProductIsCreatedWithItsPhotoOnceItHasAName() {
        // Saving a blank new product is refused with a name prompt.
        val screen = stock().click("+ เพิ่มสินค้า").click("บันทึกสินค้า").waitFor("กรุณาระบุชื่อสินค้า")
        screen.type("2. ชื่อสินค้า", "ชาไทย").type("4. ราคาหน้าร้าน", "50").type("ราคาพิเศษ (เว้นว่างหากไม่มี)", "45").click("เลือกจากคลัง")
        // The gallery pick is answered with tea.png, whose preview must show before saving.
        pick(screen, "tea.png", png())
        screen.waitFor("ตัวอย่างรูปสินค้าที่เลือก").click("บันทึกสินค้า").waitFor("เพิ่มสินค้าแล้ว").waitFor("ชาไทย")
        val product = row("products", "name", "ชาไทย")
        // Both prices are stored with two decimals, and the new product's id must be a key of the
        // server's media.
        assertEquals(listOf("50.00", "45.00"), listOf("price", "special_price").map(product::getString))
        assertTrue(synchronized(server) { product.getString("id") in server.productMedia })
    }

    @Test
    fun anEditedRowNeedsItsNameAndSavesItsPrice() {
        // Clearing the name of an existing product blocks its save.
        val screen = stock().click("อเมริกาโน่").waitFor("แก้ไขสินค้า").type("ชื่อสินค้า", "").click("บันทึก").waitFor("กรุณาระบุชื่อ")
        screen.type("ชื่อสินค้า", "อเมริกาโน่เย็น").type("ราคาหน้าร้าน", "60").click("บันทึก").waitFor("อเมริกาโน่เย็น").waitForGone("แก้ไขสินค้า")
        assertEquals("60.00", row("products", "name", "อเมริกาโน่เย็น").getString("price"))
    }

    @Test
    fun aProductStopsSellingWithAManagersPinNotAStaffOne() {
        // Swiping the row reveals the stop-selling action, which asks for a PIN.
        val screen = stock().swipeLeft("ครัวซองต์").click("หยุดขาย  •  ยืนยัน PIN").waitFor("หยุดขาย ครัวซองต์")
        "333333".forEach { screen.click("$it") }
        screen.click("หยุดขาย").waitFor("PIN ไม่ถูกต้อง หมดอายุ หรือไม่มีสิทธิ์อนุมัติ")
        "222222".forEach { screen.click("$it") }
        screen.click("หยุดขาย").waitFor("หยุดขายแล้ว")
        // Only the approved attempt marks the product inactive.
        assertFalse(row("products", "name", "ครัวซองต์").getBoolean("active"))
    }

    @Test
    fun anIngredientPickedFromTheListIsRestockedInKilograms() {
        // Milk starts at 800 g, and saving with no ingredient picked is refused.
        val screen = stock().click("วัตถุดิบ").waitFor("800 กรัม").click("+ รับเข้า").click("บันทึกการรับเข้า").waitFor("กรุณาระบุวัตถุดิบ")
        // A quantity of 2 in kilograms is turned into grams: 800 + 2 × 1000 = 2800, stored as
        // 2800.0.
        screen.click("เลือก").click("นมสด · 800 กรัม").type("จำนวนรับเข้า", "2").click("กก.").type("ต้นทุนรวม (บาท)", "120")
        screen.click("บันทึกการรับเข้า").waitFor("บันทึกการรับเข้าแล้ว").waitFor("2800 กรัม")
        assertEquals(2800.0, row("ingredients", "name", "นมสด").getDouble("stock"), 0.0)
    }
}
