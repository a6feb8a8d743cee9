package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.LiveAppTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tabs' figures and labels: a shift opened from the More page, best sellers, the report's modes, ingredient units and the shift's opener. */
@RunWith(RobolectricTestRunner::class)
class TabDefectsTest : LiveAppTest() {
    @Test
    fun openingAShiftFromTheMoreShiftPageStaysOnIt() {
        // Without a shift the More tab opens on its shift page.
        val screen = signIn("OWN01", "111111", "เครื่องขาย 2").click("ประวัติ").waitFor("ยังไม่ได้เปิดกะ").click("เปิดกะ").type("เงินทอนเริ่มต้น (บาท)", "500").click("เปิดกะ")
        screen.waitFor("เปิดกะสำเร็จ")
    }

    @Test
    fun bestSellersCarryTheBillsMoney() {
        // Iced latte: 2 x 65 of a 175 bill, and 65 of a 120 bill discounted to 110.
        signIn("OWN01", "111111", "เครื่องขาย 1").click("ประวัติ").click("สินค้าขายดี").waitFor("฿189.58")
    }

    @Test
    fun theReportNamesTheBillsMode() {
        signIn("OWN01", "111111", "เครื่องขาย 1").click("รายงาน").click("รายปี").waitFor("ซื้อกลับบ้าน\nเงินโอน")
    }

    @Test
    fun ingredientRowsShowTheUnitsLabels() {
        signIn("OWN01", "111111", "เครื่องขาย 1").click("สต็อก").click("วัตถุดิบ").waitFor("800 กรัม")
    }

    @Test
    fun theOpenShiftNamesWhoOpenedIt() {
        signIn("OWN01", "111111", "เครื่องขาย 1").click("ประวัติ").click("เปิด / ปิดกะ").waitFor("· สมหญิง ผู้จัดการ · เงินทอนเริ่มต้น")
    }
}
