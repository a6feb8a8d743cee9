/*
 * Shows one floating popup at a time for QR table activity (staff calls, checkout requests and
 * orders) and keeps the queue of these alerts in step with a web POS server and local storage.
 * When the session changes, the stored settings and queue are loaded. One loop refreshes the
 * notification settings every minute. A second loop sends any pending acknowledgements, fetches
 * activity since a saved cursor and appends unseen events to the queue. A beep plays when a new
 * alert reaches the head. Closing the head removes it and saves the queue under the same mutex the
 * poll uses, optionally navigates, and then acknowledges non-order alerts on the server.
 */
package com.zenlelix.pos.next.ui

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.zenlelix.pos.next.core.webpos.NativeQrAlertStore
import com.zenlelix.pos.next.core.webpos.NativeQrNotificationPreferences
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosNotificationSettings
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebQrActivityEvent
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private val noticeBlue = Color(0xFF176DED)
private val noticeInk = Color(0xFF192C4D)

/**
 * canNavigate only gates the go-to-table button, and onGoToTable receives the closed event after
 * the shortened queue has been saved and shown.
 */
@Composable
fun NativeQrGlobalAlerts(
    client: WebPosClient,
    session: WebPosSession,
    canNavigate: Boolean,
    onGoToTable: (WebQrActivityEvent) -> Unit
) {
    val context = LocalContext.current
    // Both are keyed on the application context, so they are built once and not rebuilt on every
    // recomposition.
    val store = remember(context.applicationContext) { NativeQrAlertStore(context.applicationContext) }
    val notificationPreferences =
        remember(context.applicationContext) { NativeQrNotificationPreferences(context.applicationContext) }
    // Settings fall back to defaults when the tenant or branch changes. The queue and the two
    // flags below also reset on a new device code, so one session's alerts are never shown under
    // another.
    var settings by remember(session.tenantId, session.branchId) {
        mutableStateOf(WebPosNotificationSettings())
    }
    var alerts by remember(session.tenantId, session.branchId, session.deviceCode) {
        mutableStateOf(emptyList<WebQrActivityEvent>())
    }
    // apiActive is set true whenever a server call fails and false after a successful poll or
    // acknowledgement; while it is true the popup shows a warning line.
    var apiActive by remember(session.tenantId, session.branchId, session.deviceCode) { mutableStateOf(false) }
    var persistBusy by remember(session.tenantId, session.branchId, session.deviceCode) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Held while the poll or a close reads, saves and replaces the queue of alerts.
    val alertsLock = remember { Mutex() }
    // The popup always shows the head of the queue, and new events are appended at the tail, so
    // the oldest alert is shown first.
    val alert = alerts.firstOrNull()

    // Reads the stored settings and queue off the main thread and runs again whenever a session
    // key changes.
    LaunchedEffect(session.tenantId, session.branchId, session.deviceCode) {
        val loaded = withContext(Dispatchers.IO) {
            loadAlertState(notificationPreferences, session, store)
        }
        settings = loaded.first
        alerts = loaded.second
    }
    // Keyed on client and session id. The policy is saved before it is assigned, so the stored
    // copy matches what is shown.
    LaunchedEffect(client, session.id) {
        while (true) {
            try {
                val freshSettings = client.notificationSettings(session)
                withContext(Dispatchers.IO) {
                    savePolicy(notificationPreferences, session, freshSettings)
                }
                settings = freshSettings
            } catch (error: CancellationException) {
                throw error
            } catch (error: WebPosApiException) {
                // A 401 or 403 stops the settings loop until its keys change. Other errors keep
                // the last settings and retry after a minute.
                if (error.status == 401 || error.status == 403) return@LaunchedEffect
            } catch (error: Exception) {
            }
            delay(60L * 1000L)
        }
    }
    LaunchedEffect(client, session.id) {
        // The cursor is an ISO-8601 instant string. With nothing stored, polling starts 15 seconds
        // before now so that events from just before start-up are still fetched.
        var cursor = withContext(Dispatchers.IO) { readAlertCursor(store, session) } ?: Instant.now().minusSeconds(15).toString()
        var cadence = 3000L
        while (true) {
            try {
                // Pending acknowledgements are sent before each fetch. Each one is confirmed in
                // the store only after its server call returns, and a failure is swallowed so it
                // stops neither the other acknowledgements nor the poll.
                withContext(Dispatchers.IO) { takePendingAcks(store, session) }.forEach { (id, terminal) ->
                    try {
                        client.acknowledgeQrService(session, id, terminal)
                        withContext(Dispatchers.IO) { confirmAck(store, session, id) }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                    }
                }
                val page = client.qrActivity(session, cursor)
                apiActive = false
                // A close saves the queue under the same lock, so neither side writes back a
                // list the other has changed meanwhile.
                alertsLock.withLock {
                    val seen = withContext(Dispatchers.IO) { readSeenAlerts(store, session) }
                    val current = alerts.map { it.id }.toSet()
                    // The one-second cursor overlap returns some events twice, so ids already seen
                    // or already queued are dropped and do not alert again.
                    val fresh = page.events.filterNot { it.id in seen || it.id in current }
                    if (fresh.isNotEmpty()) {
                        // Example: 48 queued plus 5 fresh gives 53, and takeLast(50) drops the 3
                        // oldest, which can include the alert now on screen.
                        val updated = (alerts + fresh).distinctBy { it.id }.takeLast(50)
                        withContext(Dispatchers.IO) { savePendingAlerts(store, session, updated) }
                        alerts = updated
                    }
                    // Only move the cursor forward, keeping a one-second overlap with the page cursor.
                    val pageCursor = runCatching { Instant.parse(page.cursor) }.getOrNull()
                    val currentCursor = runCatching { Instant.parse(cursor) }.getOrNull()
                    if (pageCursor != null && currentCursor != null) {
                        // Example: with a cursor of 10:00:00 and a page cursor of 10:00:05, next
                        // is 10:00:04, which is later, so it is saved. A page cursor of 10:00:00.5
                        // gives 09:59:59.5, which is not later, so the cursor stays. If either
                        // value fails to parse, the cursor is left unchanged.
                        val next = pageCursor.minusMillis(1000L)
                        if (next.isAfter(currentCursor)) {
                            cursor = next.toString()
                            withContext(Dispatchers.IO) { setAlertCursor(store, session, cursor) }
                        }
                    }
                    // Polls that bring nothing new back off by 2 seconds each time, giving 3, 5, 7
                    // and so on up to 15 seconds. New events, or a page of 45 or more, reset the
                    // interval to 3 seconds.
                    cadence = if (fresh.isNotEmpty() || page.events.size >= 45) 3000L else (cadence + 2000L).coerceAtMost(15000L)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: WebPosApiException) {
                // Any failure raises the warning flag and waits 15 seconds. A 401 or 403 ends
                // polling for good under these keys.
                apiActive = true
                if (error.status == 401 || error.status == 403) return@LaunchedEffect
                cadence = 15000L
            } catch (error: Exception) {
                apiActive = true
                cadence = 15000L
            }
            delay(cadence)
        }
    }
    // Keyed on the head id, so the beep plays once for each alert that reaches the head, not on
    // recomposition or when alerts are added behind it.
    LaunchedEffect(alert?.id) {
        if (alert == null) return@LaunchedEffect
        if (!settings.soundEnabled) return@LaunchedEffect
        // Example: a soundVolume of 0.37 gives 37. A volume of 0 is raised to 1, and anything
        // above 1.0 is capped at 100.
        val volume = (settings.soundVolume * 100).roundToInt().coerceIn(1, 100)
        // If the tone generator cannot be created, the alert simply stays silent.
        val generator = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, volume) }.getOrNull() ?: return@LaunchedEffect
        try {
            generator.startTone(ToneGenerator.TONE_PROP_BEEP, 450)
            // The 600 ms wait lets the 450 ms tone finish before release. The finally block still
            // releases the generator if the head changes and cancels this effect mid-tone.
            delay(600)
        } finally {
            generator.release()
        }
    }

    if (alert != null) {
        // The head is read again at click time rather than taken from the rendered alert. The
        // persistBusy check drops a second tap while a close is still running.
        fun closeCurrent(goToTable: Boolean) {
            val closed = alerts.firstOrNull()
            if (persistBusy || closed == null) return
            scope.launch {
                persistBusy = true
                try {
                    alertsLock.withLock {
                        // Removal is by id and reads the queue inside the lock, so events the poll
                        // appended meanwhile are kept.
                        val remaining = alerts.filterNot { it.id == closed.id }
                        withContext(Dispatchers.IO) {
                            // The dismissal is persisted before the network call, so it survives a
                            // failed acknowledgement. Orders are only marked seen; the other alerts
                            // are queued for acknowledgement.
                            closeCurrentAlert(store, session, closed, goToTable, remaining)
                        }
                        alerts = remaining
                    }
                    // Navigation happens only after the queue has been saved and updated, so a
                    // screen change cannot leave the closed alert stored.
                    if (goToTable) onGoToTable(closed)
                    // Orders have no service call to acknowledge.
                    if (closed.type != "order") {
                        try {
                            // The goToTable flag is sent as the terminal argument, the same slot
                            // the pending acknowledgements fill.
                            client.acknowledgeQrService(session, closed.id, goToTable)
                            withContext(Dispatchers.IO) { store.confirmCurrentAck(session, closed) }
                            apiActive = false
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            // A failed acknowledgement only raises the warning. The alert is not
                            // put back, because its dismissal was already saved.
                            apiActive = true
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    apiActive = true
                } finally {
                    // The flag is cleared on success, failure or cancellation, which enables the
                    // buttons again.
                    persistBusy = false
                }
            }
        }

        // The popup is pinned top-end and is not focusable, so the screen beneath keeps input
        // focus. It ignores outside clicks, so only the two buttons close an alert.
        Popup(
            alignment = Alignment.TopEnd,
            properties = PopupProperties(focusable = false, dismissOnClickOutside = false)
        ) {
            Surface(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(11.dp)
                    .widthIn(max = 345.dp),
                shape = RoundedCornerShape(20.dp),
                color = Color(0xFFFAFCFF),
                shadowElevation = 16.dp
            ) {
                Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFE8F2FF)) {
                            // Any type other than the two named ones, including order, falls
                            // through to the third icon and the third title.
                            Text(
                                when (alert.type) {
                                    "call_staff" -> "🔔"
                                    "request_checkout" -> "💳"
                                    else -> "🍜"
                                },
                                modifier = Modifier.padding(8.dp),
                                fontSize = 24.sp
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                when (alert.type) {
                                    "call_staff" -> "โต๊ะ ${alert.tableCode} เรียกพนักงาน"
                                    "request_checkout" -> "โต๊ะ ${alert.tableCode} เรียกชำระเงิน"
                                    else -> "มีรายการสั่งอาหารจากโต๊ะ ${alert.tableCode}"
                                },
                                color = noticeInk,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                            if (alert.type == "order") {
                                // A null subtotal leaves out the total part of the line.
                                val total = alert.subtotal?.let { " • ฿${it.bahtText()}" } ?: ""
                                Text(
                                    "${alert.itemCount} รายการ$total",
                                    color = Color(0xFF637895),
                                    fontSize = 11.sp
                                )
                            }
                        }
                    }
                    // Counts the alerts still queued behind the one shown.
                    if (alerts.size > 1) {
                        Text(
                            "มีอีก ${alerts.size - 1} การแจ้งเตือน",
                            color = noticeBlue,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    if (apiActive) {
                        Text(
                            "เครือข่ายไม่เสถียร ระบบจะตรวจสอบการรับทราบอีกครั้ง",
                            color = Color(0xFFB35B35),
                            fontSize = 10.sp
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Going to the table also needs canNavigate, and both buttons are disabled
                        // while a close is being saved.
                        Button(
                            onClick = { closeCurrent(goToTable = true) },
                            modifier = Modifier.weight(1f),
                            enabled = canNavigate && !persistBusy,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = noticeBlue),
                            contentPadding = PaddingValues(horizontal = 9.dp, vertical = 9.dp)
                        ) {
                            Text("ไปที่โต๊ะ ${alert.tableCode}", fontSize = 11.sp)
                        }
                        OutlinedButton(
                            onClick = { closeCurrent(goToTable = false) },
                            modifier = Modifier.weight(0.75f),
                            enabled = !persistBusy,
                            shape = RoundedCornerShape(12.dp),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 9.dp)
                        ) {
                            Text(
                                "รับทราบ",
                                fontSize = 10.sp,
                                maxLines = 1
                            )
                        }
                    }
                    // Order alerts carry a footnote, because closing an order alert only marks it
                    // seen locally and sends no acknowledgement.
                    if (alert.type == "order") {
                        Text(
                            "การปิดแจ้งเตือนไม่ใช่การยืนยันรายการอาหาร ยังต้องตรวจรับที่โต๊ะตามระบบหลัก",
                            color = Color(0xFF72839D),
                            fontSize = 10.sp
                        )
                    }
                }
            }
        }
    }
}
