/*
 * Signs in as owner OWN01, switches the interface to English in settings, and checks that the
 * bottom menu and the home screen show English labels. It then opens each home entry and returns
 * through Sale. The language is reset in finally, whether the test passes or fails.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.LiveAppTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeDictionaryTest : LiveAppTest() {
    @Test
    fun englishChosenInSettingsReachesTheBottomMenuAndTheHomeWhoseEntriesOpenTheirPages() {
        try {
            // The Sale tab then shows the package notice, in English as well.
            val screen = signIn("OWN01", "111111", "เครื่องขาย 1").click("ตั้งค่า").click("เปลี่ยนภาษา").waitFor("English").click("English")
                .waitFor("Saved for this employee on every device").click("Sale").waitFor("Not in your package")
            val english = listOf(
                "Sale", "More", "Sales", "Products", "Settings", "Store management (POS)", "Sell easily, manage everything across devices",
                "Takeaway", "For customers taking food home", "Dine in", "For customers at the store", "Past receipts", "Sales summary",
                "Manage products", "Close shift", "Announcements", "3", "Log out",
            )
            // The failure message lists every text on screen, so a missing label can be found.
            assertTrue(screen.texts().toString(), screen.texts().containsAll(english))
            screen.click("Past receipts").waitFor("Receipt history").click("Sale").waitFor("Takeaway")
            // Sales summary is also a home label, so the test first waits for home to go rather
            // than matching it there.
            screen.click("Sales summary").waitForGone("Takeaway").waitFor("Sales summary").click("Sale").waitFor("Takeaway")
            screen.click("Manage products").waitFor("Products & stock").click("Sale").waitFor("Takeaway")
            screen.click("Close shift").waitFor("Open / close shift").click("Sale").waitFor("Takeaway")
            // The announcements page is recognized only by home going away.
            screen.click("Announcements").waitForGone("Takeaway").click("Sale").waitFor("Takeaway")
            // The logout confirmation is matched by its Thai text.
            screen.click("Log out").waitFor("ออกจากระบบทั้งหมด")
        } finally {
            // The chosen language is process-wide: later tests start in Thai again.
            NativeUiLanguage.deactivate()
        }
    }
}
