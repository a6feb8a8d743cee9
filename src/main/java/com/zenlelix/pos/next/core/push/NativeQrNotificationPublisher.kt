/*
 * Posts Android notifications for table QR events (orders, staff calls, checkout requests). It
 * also posts a test notification and builds the ongoing notification for the background listener.
 * ensureChannels registers three channels, and every posting path calls it first, after checking
 * notificationsAllowed. show validates an incoming event and passes it through
 * NativeFcmRegistration.markReceived. It then reads the preferences for the tenant and branch,
 * picks the sound or silent channel, and posts a notification whose tap reopens MainActivity with
 * the table, tenant and branch ids as extras. The second overload adapts a WebQrActivityEvent and
 * uses the session's tenant and branch.
 */
package com.zenlelix.pos.next.core.push

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zenlelix.pos.next.MainActivity
import com.zenlelix.pos.next.R
import com.zenlelix.pos.next.core.webpos.NativeQrNotificationPreferences
import com.zenlelix.pos.next.core.webpos.WebQrActivityEvent
import java.util.UUID

object NativeQrNotificationPublisher {
    /**
     * Sound is chosen per notification by picking one of these two channels, because the app can't
     * change a channel's sound after the channel exists.
     */
    const val CHANNEL_SOUND_ID = "zenlelix_qr_operations_sound_v3"
    const val CHANNEL_SILENT_ID = "zenlelix_qr_operations_silent_v3"

    const val LISTENER_CHANNEL_ID = "zenlelix_qr_background_listener_v1"
    /**
     * Also serves as the PendingIntent request code in listenerNotification.
     */
    const val LISTENER_NOTIFICATION_ID = 4_411_465
    /**
     * Serves as both the notification id and the request code, so each new test replaces the
     * previous test notification.
     */
    private const val TEST_NOTIFICATION_ID = 4_411_476

    /**
     * Creating a channel whose id already exists keeps the importance and sound the user has set,
     * so calling this before every post leaves the user's changes intact.
     */
    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val sound = NotificationChannel(
            CHANNEL_SOUND_ID,
            "ZenleLix • QR โต๊ะ (มีเสียง)",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "แจ้งอาหารใหม่ เรียกพนักงาน และเรียกชำระเงินจากโต๊ะ"
            enableVibration(true)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build(),
            )
        }
        val silent = NotificationChannel(
            CHANNEL_SILENT_ID,
            "ZenleLix • QR โต๊ะ (เงียบ)",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "แจ้งเตือน QR โต๊ะโดยไม่เล่นเสียง"
            enableVibration(true)
            // A null sound makes this channel play nothing, while vibration stays on.
            setSound(null, null)
        }
        // Low importance keeps the ongoing listener notification from sounding or popping up.
        val listener = NotificationChannel(
            LISTENER_CHANNEL_ID,
            "ZenleLix • รับแจ้งเตือนเบื้องหลัง",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "คงการรับเหตุการณ์ QR ขณะออกจากหน้าจอแอป"
            setSound(null, null)
            enableVibration(false)
        }
        manager.createNotificationChannel(sound)
        manager.createNotificationChannel(silent)
        manager.createNotificationChannel(listener)
    }

    /**
     * Checks whether a sounding alert can actually play. It tests the permission and the app-level
     * switch first, then the channel's current state, because the user may have set its importance
     * to none or removed its sound in system settings.
     */
    fun soundChannelReady(context: Context): Boolean {
        if (!notificationsAllowed(context)) return false
        ensureChannels(context)
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = manager.getNotificationChannel(CHANNEL_SOUND_ID) ?: return false
        return channel.importance != NotificationManager.IMPORTANCE_NONE &&
            channel.sound != null
    }

    /**
     * Before Android 13 there is no runtime permission, so only the app-level switch counts. From
     * 13 on, both the POST_NOTIFICATIONS grant and the switch must hold.
     */
    fun notificationsAllowed(context: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Returns false without posting when notifications are blocked. Otherwise it posts under the
     * fixed test id and returns true.
     */
    fun showTest(context: Context, soundEnabled: Boolean = true): Boolean {
        if (!notificationsAllowed(context)) return false
        ensureChannels(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            TEST_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val channelId = if (soundEnabled) CHANNEL_SOUND_ID else CHANNEL_SILENT_ID
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_qr_notification)
            .setContentTitle("ทดสอบแจ้งเตือน ZenleLix")
            .setContentText("Android Notification พร้อมใช้งาน")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        // DEFAULT_ALL asks for the default sound, vibration and lights, while setSilent suppresses
        // alerting for this one notification.
        if (soundEnabled) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        } else {
            builder.setSilent(true)
        }
        NotificationManagerCompat.from(context).notify(
            TEST_NOTIFICATION_ID,
            builder.build(),
        )
        return true
    }

    /**
     * Returns the notification without posting it. setOngoing keeps it from being swiped away, and
     * setOnlyAlertOnce keeps re-posts quiet.
     */
    fun listenerNotification(context: Context): Notification {
        ensureChannels(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            LISTENER_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(context, LISTENER_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_qr_notification)
            .setContentTitle("ZenleLix พร้อมรับแจ้งเตือน QR")
            .setContentText("รับออเดอร์ เรียกพนักงาน และเรียกชำระเงินขณะออกจากแอป")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    fun show(
        context: Context,
        eventId: String,
        tableId: String,
        tenantId: String,
        branchId: String,
        eventType: String,
        tableCode: String,
        soundEnabledOverride: Boolean? = null
    ): Boolean {
        // Every format and permission check runs before markReceived is called, so markReceived
        // only sees well-formed events of a known type that notifications are allowed to show.
        if (eventType !in setOf("order", "call_staff", "request_checkout")) return false
        if (runCatching { UUID.fromString(eventId) }.isFailure) return false
        if (runCatching { UUID.fromString(tableId) }.isFailure) return false
        if (runCatching { UUID.fromString(tenantId) }.isFailure) return false
        if (runCatching { UUID.fromString(branchId) }.isFailure) return false
        if (!notificationsAllowed(context)) return false
        // A false result from markReceived ends the call without posting. This runs before the
        // popup check, so an order event with popups off still reaches markReceived.
        if (!NativeFcmRegistration.markReceived(context, eventId)) return false
        val settings = NativeQrNotificationPreferences(context).read(tenantId, branchId)
        // The popup preference gates only order events. call_staff and request_checkout events are
        // posted regardless of it.
        if (eventType == "order" && !settings.popupEnabled) return false
        // A non-null override wins over the stored preference. Null falls back to the stored
        // preference.
        val soundEnabled = soundEnabledOverride ?: settings.soundEnabled
        ensureChannels(context)

        // Caps the code at 24 characters before it goes into the text. For example, a 30-character
        // code keeps only its first 24.
        val safeTableCode = tableCode.take(24)
        // The else branches only ever see request_checkout, because the type check above admits
        // just three values.
        val title = when (eventType) {
            "order" -> "มีรายการสั่งอาหารใหม่"
            "call_staff" -> "ลูกค้าเรียกพนักงาน"
            else -> "ลูกค้าเรียกชำระเงิน"
        }
        val body = when (eventType) {
            "order" -> "โต๊ะ $safeTableCode สั่งอาหารเข้ามา"
            "call_staff" -> "โต๊ะ $safeTableCode ต้องการพนักงาน"
            else -> "โต๊ะ $safeTableCode ขอชำระเงิน"
        }

        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a new
        // one. The extras tell it which table, tenant and branch to open.
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("zenlelix_qr_table_id", tableId)
            putExtra("zenlelix_qr_tenant_id", tenantId)
            putExtra("zenlelix_qr_branch_id", branchId)
        }
        // The hash of the event id is the request code, so different events normally get separate
        // PendingIntents. FLAG_UPDATE_CURRENT overwrites the extras when two codes match.
        val pendingIntent = PendingIntent.getActivity(
            context,
            eventId.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val channelId = if (soundEnabled) CHANNEL_SOUND_ID else CHANNEL_SILENT_ID
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_qr_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        if (soundEnabled) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        } else {
            // Silent posts still ask for the default vibration.
            builder.setSilent(true).setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        }

        // The same hash is used as the notification id, so a later post with an equal hash
        // replaces this notification instead of adding another.
        NotificationManagerCompat.from(context).notify(eventId.hashCode(), builder.build())
        return true
    }

    /**
     * Takes the tenant and branch from the session, not from the event. It leaves the sound
     * override null, so the stored preference decides.
     */
    fun show(
        context: Context,
        sessionTenant: String,
        sessionBranch: String,
        event: WebQrActivityEvent,
    ): Boolean = show(
        context,
        event.id,
        event.tableId,
        sessionTenant,
        sessionBranch,
        event.type,
        event.tableCode,
    )
}
