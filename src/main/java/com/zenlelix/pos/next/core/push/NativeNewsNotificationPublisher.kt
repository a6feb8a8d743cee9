/*
 * Turns a synced news feed and single push payloads into Android notifications for one tenant and
 * employee, and keeps per-user state in private shared preferences. publishFeed first cancels
 * notifications for items that have left the feed. It then compares each item's order key with a
 * stored checkpoint and passes newer unread items to show, oldest first. show checks the id, the
 * bound user and permission, and gates on NativeFcmRegistration.markReceived. It then posts a
 * notification keyed by the id's hash and records the id in the shown list that publishFeed later
 * prunes.
 */
package com.zenlelix.pos.next.core.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zenlelix.pos.next.MainActivity
import com.zenlelix.pos.next.R
import com.zenlelix.pos.next.core.webpos.WebNewsFeed
import com.zenlelix.pos.next.core.webpos.WebNewsItem
import com.zenlelix.pos.next.core.webpos.WebPosSession
import java.util.UUID

object NativeNewsNotificationPublisher {
    private const val CHANNEL = "zenlelix_news"
    private const val PREFS = "zenlelix_news_alerts_v1"

    private fun prefs(context: Context):
        SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Keys are compared as plain strings, so items order by publishedAt text first, and the id
     * only decides between items with identical publishedAt text.
     */
    private fun orderKey(item: WebNewsItem): String = "${item.publishedAt}|${item.id}"

    fun publishFeed(context: Context, session: WebPosSession, feed: WebNewsFeed) {
        val shownKey = "shown:${session.tenantId}:${session.employeeId}"
        val currentIds = feed.items.mapTo(HashSet()) { item -> item.id }
        val shownIds = prefs(context).getString(shownKey, "")
            .orEmpty()
            .split(",")
            .filter { it.isNotBlank() }

        // Withdraw notifications for news that is no longer in the feed.
        shownIds
            .filterNot(currentIds::contains)
            .forEach { id -> NotificationManagerCompat.from(context).cancel(id.hashCode()) }

        // The stored list is rewritten only when something was withdrawn, keeping the ids still
        // present in the feed, so an unchanged feed causes no preference write.
        if (shownIds.any { id -> id !in currentIds }) {
            prefs(context).edit()
                .putString(shownKey, shownIds.filter(currentIds::contains).joinToString(","))
                .apply()
        }

        // An empty feed stops here after pruning, and the checkpoint stays as it was.
        val latest = feed.items.maxByOrNull(::orderKey) ?: return
        val checkpointKey = "latest:${session.tenantId}:${session.employeeId}"
        val previous = prefs(context).getString(checkpointKey, null)
        val latestKey = orderKey(latest)
        // The first sync only records the checkpoint without notifying.
        if (previous == null) {
            prefs(context).edit().putString(checkpointKey, latestKey).apply()
            return
        }
        // Returning here does not advance the checkpoint, so items held back because notifications
        // were not allowed are offered again on a later sync.
        if (latestKey <= previous || !NativeQrNotificationPublisher.notificationsAllowed(context)) return

        // Only unread items strictly newer than the old checkpoint are passed on. The checkpoint
        // below advances to the newest key even when show rejects some of them.
        feed.items
            .filter { item -> !item.isRead && orderKey(item) > previous }
            .sortedBy(::orderKey)
            .forEach { item -> show(context, session.tenantId, session.employeeId, item.id, item.title, item.body) }

        prefs(context).edit().putString(checkpointKey, latestKey).apply()
    }

    fun show(
        context: Context,
        tenantId: String,
        userId: String,
        newsId: String,
        title: String,
        body: String,
    ): Boolean {
        // Ids that do not parse as a UUID are rejected before any state changes or anything is
        // posted.
        runCatching { UUID.fromString(newsId) }.onFailure { return false }
        if (!NativeFcmRegistration.sameBoundUser(context, tenantId, userId)) return false
        if (!NativeQrNotificationPublisher.notificationsAllowed(context)) return false
        // Feed syncs and push messages both reach this gate with the same "news:"-prefixed key, so
        // whatever markReceived decides covers both paths.
        if (!NativeFcmRegistration.markReceived(context, "news:$newsId")) return false

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL,
            "ข่าวสาร ZenleLix",
            NotificationManager.IMPORTANCE_HIGH,
        )
        // Android allows this call on every post. An existing channel keeps the settings the user
        // chose.
        manager.createNotificationChannel(channel)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("zenlelix_news_id", newsId)
            putExtra("zenlelix_news_tenant_id", tenantId)
            putExtra("zenlelix_news_user_id", userId)
        }
        // Using the id's hash as the request code gives each news item its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            newsId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_qr_notification)
            .setContentTitle(title.take(100))
            .setContentText(body.take(180))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body.take(1000)))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()

        // The notification id is the same hash that publishFeed uses to cancel withdrawn items.
        NotificationManagerCompat.from(context).notify(newsId.hashCode(), notification)
        val shownKey = "shown:$tenantId:$userId"
        val current = prefs(context).getString(shownKey, "").orEmpty()
            .split(",")
            .filter { it.isNotBlank() }
        // Keeps at most the 100 latest distinct ids. Re-adding an id already in the list does not
        // move it, because distinct keeps the first occurrence.
        val next = (current + newsId).distinct().takeLast(100)
        prefs(context).edit().putString(shownKey, next.joinToString(",")).apply()
        return true
    }
}
