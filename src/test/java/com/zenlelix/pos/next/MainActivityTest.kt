/*
 * Starts MainActivity with nothing signed in and checks that the first screen is the session
 * check, that the application counts itself in the foreground with at least one notification
 * channel, and that stopping the activity clears that flag.
 */
package com.zenlelix.pos.next

import android.app.NotificationManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
        val application = screen.activity.get().application as NativePosApplication
        // Read while the first screen shows, before any pause, so the flag is already set by then.
        assertTrue(application.isForeground)
        assertTrue(application.getSystemService(NotificationManager::class.java)!!.notificationChannels.isNotEmpty())
        screen.activity.pause().stop()
        assertFalse(application.isForeground)
    }
}
