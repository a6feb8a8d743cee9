/*
 * Checks the news feed end to end. A news push handled by NativeQrFirebaseService posts a
 * notification, and replaying that notification's intent into the restarted activity opens the
 * feed. The feed is then driven through ScreenDriver for unread counts, item detail, the external
 * link and refresh. A second test covers a failed load, its retry and the empty state.
 */
package com.zenlelix.pos.next.ui

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.zenlelix.pos.next.LiveAppTest
import com.zenlelix.pos.next.MainActivity
import com.zenlelix.pos.next.core.push.NativeQrFirebaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewsFeedTest : LiveAppTest() {
    private val manager = "e1000000-0000-4000-8000-000000000002"
    /**
     * menuNews is sent as the push's news id, and its hashCode is the notification id looked up
     * below.
     */
    private val menuNews = "a4000000-0000-4000-8000-000000000002"

    @Test
    fun aNewsPushOpensTheFeedWhereAnItemIsReadAndRefreshShowsANewOne() {
        // The permission is granted so the service can post its notification.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val screen = signIn("MGR01", "222222", "เครื่องขาย 1")
        // The activity goes to the background first, as when a push arrives while the app is not
        // in front.
        screen.activity.pause().stop()
        Robolectric.buildService(NativeQrFirebaseService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("pos@fcm.googleapis.com").addData("type", "native_news_event").addData("tenant_id", tenant)
                .addData("user_id", manager).addData("news_id", menuNews).addData("title", "เมนูใหม่ ลาเต้มะพร้าว").addData("body", "ลองเลย").build(),
        )
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(menuNews.hashCode())
        // Restart, deliver the notification's saved intent, then resume: the order of a tap from
        // the background.
        screen.activity.restart().newIntent(shadowOf(notification.contentIntent).savedIntent).resume()

        // Opening one item drops the unread count from 3 to 2.
        screen.waitFor("3 ยังไม่อ่าน").click("เมนูใหม่ ลาเต้มะพร้าว").waitFor("2 ยังไม่อ่าน")
        // The stand-in's picture stands between the item's date and its body once it has loaded.
        val end = System.currentTimeMillis() + 20_000
        // The loop polls until the body sits at least 170 dp below the date, converted to pixels
        // by density (at density 2 that is 340 px). It fails once 20 seconds pass.
        while (screen.top("เพิ่มเมนูลาเต้มะพร้าว") - screen.top("2026-12-10") < 170 * context.resources.displayMetrics.density) {
            assertTrue(System.currentTimeMillis() < end)
            screen.idle(50)
        }
        screen.click("เปิดลิงก์")
        // Tapping the link starts an activity whose data is the item's URL.
        assertEquals("https://support.example/news/new-menu", shadowOf(context as Application).nextStartedActivity.dataString)
        screen.click("ปิด").waitForGone("เปิดลิงก์")

        // A new unread item raises the count back to 3 once the feed is refreshed.
        server.addNews("ปิดปรับปรุงระบบคืนนี้", "งดใช้งานเวลา 01:00-02:00 น.")
        // The list keeps the row it showed first, so the newest item comes in above it.
        screen.click("รีเฟรช").waitFor("3 ยังไม่อ่าน").scrollToTop().waitFor("ปิดปรับปรุงระบบคืนนี้")
    }

    @Test
    fun aFailedLoadOffersARetryAndAnEmptyFeedSaysSo() {
        // The feed starts empty, and the server is stopped after sign-in, so the first load fails.
        server.news.clear()
        val screen = signIn("STF01", "333333", "เครื่องขาย 1")
        server.stop()
        // The news extras delivered to the activity open the feed and trigger its load.
        screen.activity.newIntent(
            Intent(context, MainActivity::class.java).putExtra("zenlelix_news_id", menuNews)
                .putExtra("zenlelix_news_tenant_id", tenant).putExtra("zenlelix_news_user_id", "e1000000-0000-4000-8000-000000000003"),
        )
        screen.waitFor("โหลดข่าวสารไม่ได้ กรุณาลองอีกครั้ง")
        server.start()
        // With the server back, retry shows the empty-feed message and the error goes away.
        screen.click("ลองอีกครั้ง").waitFor("ยังไม่มีข่าวสาร").waitForGone("โหลดข่าวสารไม่ได้")
    }
}
