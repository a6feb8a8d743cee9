/*
 * Receives Firebase Cloud Messaging traffic. New tokens are saved through NativeFcmRegistration,
 * and data messages are routed by their "type" field to either the news publisher or the QR
 * table-event publisher. A message missing any required field is dropped by the elvis returns.
 */
package com.zenlelix.pos.next.core.push

import android.content.Context
import com.zenlelix.pos.next.NativePosApplication
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NativeQrFirebaseService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        NativeFcmRegistration.saveLatestToken(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // News events are passed to the publisher even while the app is in the foreground, unlike
        // the QR events below.
        if (data["type"] == "native_news_event") {
            NativeNewsNotificationPublisher.show(
                context = this,
                tenantId = data["tenant_id"] ?: return,
                userId = data["user_id"] ?: return,
                newsId = data["news_id"] ?: return,
                title = data["title"].orEmpty(),
                body = data["body"].orEmpty(),
            )
            return
        }
        if (data["type"] != "native_qr_event") return
        // QR events are ignored while the application reports itself in the foreground.
        if ((application as? NativePosApplication)?.isForeground == true) return

        val tenantId = data["tenant_id"] ?: return
        val branchId = data["branch_id"] ?: return
        // Events for a tenant and branch other than the ones bound on this device are dropped.
        if (!NativeFcmRegistration.sameBoundBranch(this, tenantId, branchId)) return

        NativeQrNotificationPublisher.show(
            context = this,
            eventId = data["event_id"] ?: return,
            tableId = data["table_id"] ?: return,
            tenantId = tenantId,
            branchId = branchId,
            eventType = data["event_type"] ?: return,
            tableCode = data["table_code"].orEmpty(),
            soundEnabledOverride = data["sound_enabled"]?.lowercase()?.let {
                when (it) {
                    "true" -> true
                    "false" -> false
                    else -> null
                }
            },
        )
    }

    companion object {
        fun ensureChannel(context: Context) {
            NativeQrNotificationPublisher.ensureChannels(context)
        }
    }
}
