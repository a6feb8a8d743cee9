/*
 * A foreground service that keeps polling a web POS backend while the app is in the background and
 * turns each reported QR event into a notification. The companion start and stop calls launch or
 * end it. onStartCommand runs a single polling coroutine on an IO scope, and onDestroy cancels
 * that scope. Each pass refreshes the shift session, checks the developer-options policy and the
 * news feed at set intervals, then fetches QR events since a cursor stored per device in
 * SharedPreferences. A 401 or 403 response, or a missing session, stops the service; other errors
 * retry after 15 seconds.
 */
package com.zenlelix.pos.next.core.push

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.zenlelix.pos.next.BuildConfig
import com.zenlelix.pos.next.NativePosApplication
import com.zenlelix.pos.next.core.security.NativeAndroidDeveloperGuard
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class NativeQrBackgroundService : Service() {
    /**
     * SupervisorJob keeps a failed child from cancelling the scope, and scope.cancel in onDestroy
     * is what ends the polling loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client by lazy { WebPosClient(BuildConfig.WEB_POS_API_URL, applicationContext) }
    private val prefs: SharedPreferences by lazy { applicationContext.getSharedPreferences("zenlelix_qr_background_v1", MODE_PRIVATE) }
    private var worker: Job? = null
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        NativeQrNotificationPublisher.ensureChannels(this)
        // The service enters the foreground as soon as it is created, because start launches it
        // with startForegroundService.
        startForeground(NativeQrNotificationPublisher.LISTENER_NOTIFICATION_ID, NativeQrNotificationPublisher.listenerNotification(this))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A new loop is launched only when none is running, so repeated start commands never
        // create parallel pollers.
        if (worker == null || worker?.isActive != true) {
            worker = scope.launch { pollLoop() }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        worker?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun pollLoop() {
        // A failure here is ignored because a null session is fetched again on the first pass of
        // the loop.
        var session: WebPosSession? = runCatching { client.synchronizedShiftSession() }.getOrNull()
        var sessionCheckedAt = System.currentTimeMillis()
        var lastPolicyCheckedAt = 0L
        var lastNewsCheckedAt = 0L
        // News is checked every 10 minutes when Firebase is available, and every minute otherwise.
        val newsIntervalMs = if (NativeFcmRegistration.hasFirebase(this)) 600_000L else 60_000L
        var failureDelay = 15_000L
        while (scope.isActive) {
            try {
                // Pause while the app is in the foreground.
                if ((application as? NativePosApplication)?.isForeground == true) {
                    delay(5_000L)
                    continue
                }
                // The session is refreshed when it is missing or older than 5 minutes, for example
                // at 300,001 ms after the last check.
                if (session == null || System.currentTimeMillis() - sessionCheckedAt > 300_000L) {
                    session = client.synchronizedShiftSession()
                    sessionCheckedAt = System.currentTimeMillis()
                }
                val activeSession = session
                if (activeSession == null) {
                    // Without a shift session there is nothing to poll, so the service ends
                    // itself.
                    stopSelf()
                    return
                }
                // The policy is checked at most every 30 seconds. Other failures are ignored, but
                // cancellation is rethrown so the coroutine can still stop.
                if (System.currentTimeMillis() - lastPolicyCheckedAt >= 30_000L) {
                    lastPolicyCheckedAt = System.currentTimeMillis()
                    try {
                        val policyEnabled = client.androidDeveloperPolicyEnabled(activeSession)
                        NativeAndroidDeveloperGuard.rememberEnabled(this, activeSession.tenantId, policyEnabled)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                    }
                }
                // Wait while the policy is unknown or developer options are detected under an enabled policy.
                val permittedByCachedPolicy = NativeAndroidDeveloperGuard.cachedEnabled(this, activeSession.tenantId)
                // A null cache means the policy has never been learned for this tenant.
                if (permittedByCachedPolicy == null || (permittedByCachedPolicy && NativeAndroidDeveloperGuard.inspect(this).detected)) {
                    delay(5_000L)
                    continue
                }
                if (System.currentTimeMillis() - lastNewsCheckedAt >= newsIntervalMs) {
                    lastNewsCheckedAt = System.currentTimeMillis()
                    try {
                        val feed = client.news(activeSession)
                        NativeNewsNotificationPublisher.publishFeed(this, activeSession, feed)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                    }
                }
                // The key combines tenant, branch and device, so each combination keeps its own
                // cursor.
                val key = "cursor:${activeSession.tenantId}:${activeSession.branchId}:${activeSession.deviceCode}"
                // On the first poll with no stored cursor, events are requested from 20 seconds
                // before now.
                var since = prefs.getString(key, null) ?: Instant.now().minusSeconds(20).toString()
                val page = client.qrActivity(activeSession, since)
                page.events.forEach { event ->
                    NativeQrNotificationPublisher.show(this, activeSession.tenantId, activeSession.branchId, event)
                }
                val responseCursor = runCatching { Instant.parse(page.cursor) }.getOrNull()
                // Both cursors are parsed as ISO-8601 instants, so the stored cursor only ever
                // moves forward.
                val sentCursor = runCatching { Instant.parse(since) }.getOrNull()
                // Store the newer cursor, moved back by 750 ms.
                if (responseCursor != null && sentCursor != null && responseCursor.isAfter(sentCursor)) {
                    // For example, a response cursor of 12:00:10.000Z is stored as 12:00:09.250Z,
                    // so the next request overlaps the last 750 ms.
                    since = responseCursor.minusMillis(750).toString()
                    prefs.edit().putString(key, since).apply()
                }
                // After a page with events the next poll comes after 3 seconds, and after an empty
                // page it comes after 6 seconds.
                failureDelay = if (page.events.isEmpty()) 6_000L else 3_000L
                delay(failureDelay)
            } catch (error: WebPosApiException) {
                // On an authorization failure the service stops. Other API errors keep the current
                // session.
                if (error.status == 401 || error.status == 403) {
                    stopSelf()
                    return
                }
                failureDelay = 15_000L
                delay(failureDelay)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that onDestroy can end the loop.
                throw error
            } catch (error: Exception) {
                // Clearing the session forces a fresh fetch on the next pass.
                session = null
                failureDelay = 15_000L
                delay(failureDelay)
            }
        }
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context.applicationContext, NativeQrBackgroundService::class.java)
            ContextCompat.startForegroundService(context.applicationContext, intent)
        }

        fun stop(context: Context) {
            context.applicationContext.stopService(Intent(context.applicationContext, NativeQrBackgroundService::class.java))
        }
    }
}
