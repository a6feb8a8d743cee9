package com.zenlelix.pos.next

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After fun close() = ScreenDriver.closeAll()

    @Test
    fun startsOnTheSessionRestoringScreen() {
        val screen = ScreenDriver()
        screen.waitFor("กำลังตรวจสอบการเข้าสู่ระบบ")
    }
}
