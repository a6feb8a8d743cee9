package com.zenlelix.pos.next.ui

import androidx.activity.compose.setContent
import com.zenlelix.pos.next.LiveAppTest
import com.zenlelix.pos.next.ScreenDriver
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreviewSignInFlowTest : LiveAppTest() {
    /** The preview screen on its preview gateway, composed in MainActivity in place of the live root. */
    @Test
    fun previewRunsItsStepsOnMockDataFromStoreCodeToAFinishedMockBill() {
        val screen = ScreenDriver().waitFor("รหัสร้าน")
        screen.activity.get().setContent(content = `ComposableSingletons$MobilePosPreviewScreenKt`.`lambda$2141642515`)
        // An empty store code goes to the preview gateway like any other, which answers that no backend is there.
        screen.waitFor("โหมดตัวอย่าง ไม่ส่งข้อมูลจริง").click("ถัดไป").waitFor("เลือกสาขาที่จะเปิดขาย")
            .click("สาขาอ่อนนุช").type("PIN พนักงาน", "333333").click("เข้าสู่ระบบ").waitFor("ยังไม่ได้เชื่อมต่อระบบหลังบ้าน")
        assertTrue(screen.has("สาขาอ่อนนุช") && screen.has("รหัสเคาน์เตอร์ C01 · พร้อมใช้งาน"))
        screen.click("เปิดเคาน์เตอร์").click("ออกจากระบบ").waitFor("โหมดตัวอย่าง ไม่ส่งข้อมูลจริง")

        screen.type("รหัสร้าน", "ZEN001").click("ถัดไป").click("สาขาเพชรบุรี")
            .type("PIN พนักงาน", "111111").click("เข้าสู่ระบบ").waitFor("ยังไม่ได้เชื่อมต่อระบบหลังบ้าน")
            .click("เคาน์เตอร์เพชรบุรี 2").click("เปิดเคาน์เตอร์").waitFor("สาขาที่เลือก: สาขาเพชรบุรี")
        assertTrue(screen.has("เคาน์เตอร์เพชรบุรี 2 · รหัสเคาน์เตอร์ C02"))
        // The last product row on screen (ตัดผมพร้อมจัดทรง, ฿350) twice.
        screen.click("ไปหน้าขาย").click("+").click("+").click("ชำระเงิน").waitFor("จบบิลตัวอย่าง")
        assertTrue(screen.has("2 รายการ") && screen.has("฿700"))
        screen.click("จบบิลตัวอย่าง").waitFor("เริ่มบิลตัวอย่างใหม่แล้ว")
        assertTrue(screen.has("0 รายการ") && screen.has("฿0"))
    }
}
