/*
 * A Compose screen edits the QR-table notification settings for one session's branch and shows
 * whether Android can actually deliver them. It starts from the settings cached in
 * NativeQrNotificationPreferences, loads the server copy through WebPosClient, and writes that
 * copy back to the cache. Edits change only local state until Save sends them, and the server's
 * reply then replaces both the state and the cache. On each recomposition it checks readiness:
 * permission, notification channel sound, stream volume, ringer mode and optional Firebase. It
 * offers actions to request permission, open system settings, post a test notification or play a
 * test tone.
 */
package com.zenlelix.pos.next.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.core.content.ContextCompat
import com.zenlelix.pos.next.core.push.NativeFcmRegistration
import com.zenlelix.pos.next.core.push.NativeQrBackgroundService
import com.zenlelix.pos.next.core.push.NativeQrNotificationPublisher
import com.zenlelix.pos.next.core.webpos.NativeQrNotificationPreferences
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosNotificationSettings
import com.zenlelix.pos.next.core.webpos.WebPosSession
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry point for the settings tab. onTab is passed to the bottom menu, and a null onBack hides
 * the back button.
 */
@Composable
fun NativeNotificationSettingsScreen(
    client: WebPosClient,
    session: WebPosSession,
    onTab: (String) -> Unit,
    onBack: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Remembered per application context and built from it, so the preferences object outlives the
    // Activity that hosts this screen.
    val notificationPreferences = remember(appContext) { NativeQrNotificationPreferences(context.applicationContext) }
    val coroutineScope = rememberCoroutineScope()
    // Keyed on session.id so a different session starts fresh. It is seeded from the local cache,
    // which stays in place if the server load later fails.
    var settings by remember(session.id) {
        mutableStateOf(
            notificationPreferences.read(
                session.tenantId,
                session.branchId
            )
        )
    }
    // Cleared only in the load effect's finally block. While it is true, the form is hidden and
    // saveSettings does nothing.
    var isLoading by remember(session.id) { mutableStateOf(true) }
    var isSaving by remember(session.id) { mutableStateOf(false) }
    var errorMessage by remember(session.id) { mutableStateOf<String?>(null) }
    // An empty string means no message; the text is drawn only when it is not blank.
    var savedMessage by remember(session.id) { mutableStateOf("") }
    // Not keyed on the session. It exists only so the permission callback can force the readiness
    // checks below to run again.
    var permissionRefresh by remember { mutableIntStateOf(0) }
    // The permission result always bumps the counter. On a grant it starts the background service
    // right away, without waiting for Save.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        permissionRefresh += 1
        if (granted) {
            NativeQrBackgroundService.start(context)
            savedMessage = "อนุญาต Android Notification แล้ว"
        } else {
            errorMessage = "ยังไม่ได้อนุญาต Android Notification กรุณากดอนุญาตหรือเปิดสิทธิ์จาก Android Settings"
        }
    }
    // Guards against a second tap while a save is running, and against saving before the server
    // values have loaded.
    fun saveSettings() {
        if (isSaving || isLoading) return
        isSaving = true
        errorMessage = null
        coroutineScope.launch {
            try {
                // The server response, not the local edit, becomes the new state and the new cache
                // entry. The controls that edit settings are disabled while isSaving is true.
                val saved = client.updateNotificationSettings(session, settings)
                settings = saved
                notificationPreferences.save(session.tenantId, session.branchId, saved)
                savedMessage = "บันทึกการแจ้งเตือนแล้ว"
                // The success text stays for 1.8 seconds and is then cleared by the same
                // coroutine.
                delay(1_800)
                savedMessage = ""
            } catch (error: Exception) {
                // A 401 or 403 produces a message containing "ไม่มีสิทธิ์". The Save button looks
                // for that substring and stays disabled once it appears.
                errorMessage = when {
                    error is WebPosApiException && (error.status == 401 || error.status == 403) ->
                        "ไม่มีสิทธิ์บันทึกการตั้งค่านี้"
                    error is WebPosApiException -> "บันทึกไม่สำเร็จ (${error.code})"
                    else -> "บันทึกไม่สำเร็จ กรุณาตรวจสอบอินเทอร์เน็ต"
                }
            } finally {
                // Runs on success and failure alike, so the button always becomes usable again
                // after a save attempt.
                isSaving = false
            }
        }
    }
    // Plays one short beep on the notification stream at the slider's current, possibly unsaved,
    // volume. It does nothing when sound is off.
    fun testSound() {
        if (!settings.soundEnabled) return
        coroutineScope.launch {
            // The volume fraction is scaled to 1..100: 0.5 gives 50, and 0.004 rounds to 0 and is
            // raised to 1. If the ToneGenerator constructor throws, runCatching turns that into a
            // silent return.
            val generator = runCatching {
                ToneGenerator(
                    AudioManager.STREAM_NOTIFICATION,
                    (settings.soundVolume * 100).roundToInt().coerceIn(1, 100)
                )
            }.getOrNull() ?: return@launch
            try {
                // The tone lasts 450 ms and the coroutine waits 550 ms before releasing the
                // generator. The finally block releases it even if the coroutine is cancelled
                // during the wait.
                generator.startTone(ToneGenerator.TONE_PROP_BEEP, 450)
                delay(550)
            } finally {
                generator.release()
            }
        }
    }
    // Runs again whenever the client or session.id changes. A successful load overwrites the
    // cached preferences for this tenant and branch.
    LaunchedEffect(client, session.id) {
        try {
            val loaded = client.notificationSettings(session)
            settings = loaded
            notificationPreferences.save(session.tenantId, session.branchId, loaded)
            errorMessage = null
        } catch (error: Exception) {
            // On the JVM this is the exception type coroutines use for cancellation. Rethrowing it
            // lets leaving the screen cancel the load without showing a network error.
            if (error is CancellationException) throw error
            errorMessage = when {
                error is WebPosApiException && (error.status == 401 || error.status == 403) ->
                    "บัญชีนี้ไม่มีสิทธิ์แก้ไขการตั้งค่าแจ้งเตือนของสาขา"
                // The message includes the API error code, so a failure other than 401 or 403 can
                // be told apart.
                error is WebPosApiException -> "โหลดค่าจาก ZenleLix ไม่สำเร็จ (${error.code})"
                else -> "โหลดค่าการแจ้งเตือนไม่สำเร็จ กรุณาตรวจสอบเครือข่าย"
            }
        } finally {
            // The form appears after the load ends, whether it succeeded or failed.
            isLoading = false
        }
    }

    // Read so that a permission result recomposes the status checks below.
    permissionRefresh
    // These checks are plain values recomputed on every recomposition, not remembered state. The
    // FCM binding check is made only when Firebase is present.
    val fcmBuildReady = NativeFcmRegistration.hasFirebase(context)
    val fcmTokenReady = fcmBuildReady &&
        NativeFcmRegistration.sameBoundBranch(context, session.tenantId, session.branchId)
    // Below Android 13 there is no runtime notification permission, so it counts as granted. This
    // value only decides which buttons appear; the readiness rows use notificationsAllowed.
    val androidNotificationPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    val androidNotificationsReady = NativeQrNotificationPublisher.notificationsAllowed(context)
    // The listener counts as ready only when notifications are allowed and popups are switched on.
    val localListenerReady = androidNotificationsReady && settings.popupEnabled
    val audioManager = context.getSystemService(AudioManager::class.java)
    // A missing AudioManager is treated as not muted, while any volume above zero passes.
    val notificationMuteSafe = audioManager == null ||
        audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0
    // A missing AudioManager makes this false, and so do silent and vibrate modes.
    val ringerIsAudible = audioManager?.ringerMode == AudioManager.RINGER_MODE_NORMAL
    val channelSoundReady = NativeQrNotificationPublisher.soundChannelReady(context)
    // Sound counts as ready whenever it is switched off. With sound on, all four conditions must
    // hold; for example, vibrate mode alone makes it not ready.
    val androidSoundReady = !settings.soundEnabled || (
        androidNotificationsReady && channelSoundReady && notificationMuteSafe && ringerIsAudible
    )

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
    // The Box lets the bottom menu be drawn over the Column, aligned to the bottom.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(start = 17.dp, top = 15.dp, end = 17.dp, bottom = 156.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (onBack != null) {
                    TextButton(onClick = onBack) { Text("กลับ") }
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text("ตั้งค่าการแจ้งเตือน", color = notificationInk, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                    Text(
                        "${session.branchName} · ใช้ค่าชุดเดียวกับ ZenleLix",
                        color = Color(0xFF71849B),
                        fontSize = 12.sp
                    )
                }
            }
            if (isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = notificationBlue) }
            } else {
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = Color.White
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(17.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Toggling changes only the local copy; nothing reaches the server or the
                        // cache until Save.
                        SettingSwitchRow(
                            title = "POP UP จาก QR โต๊ะ",
                            subtitle = "แจ้งสั่งอาหาร เรียกพนักงาน และเรียกชำระเงิน",
                            checked = settings.popupEnabled,
                            enabled = !isSaving
                        ) { settings = settings.copy(popupEnabled = it) }
                        HorizontalDivider(color = Color(0xFFE8EEF7))
                        SettingSwitchRow(
                            title = "เสียงแจ้งเตือน",
                            subtitle = "เล่นเสียงเมื่อมีรายการ QR ใหม่เข้ามา",
                            checked = settings.soundEnabled,
                            enabled = !isSaving
                        ) { settings = settings.copy(soundEnabled = it) }
                        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            // Math.round on the percentage rounds halves up, so 0.375 shows as
                            // 38%.
                            Text(
                                "ระดับเสียง ${Math.round(settings.soundVolume * 100)}%",
                                color = notificationInk,
                                fontWeight = FontWeight.Bold
                            )
                            // The slider is locked while sound is off. Values are also clamped to
                            // 0..1 before being stored.
                            Slider(
                                value = settings.soundVolume,
                                enabled = settings.soundEnabled && !isSaving,
                                onValueChange = {
                                    settings = settings.copy(
                                        soundVolume = it.coerceIn(0f, 1f)
                                    )
                                },
                                valueRange = 0f..1f
                            )
                            OutlinedButton(
                                onClick = { testSound() },
                                enabled = settings.soundEnabled && !isSaving
                            ) { Text("ลองเสียง") }
                        }
                    }
                }
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = Color.White
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(17.dp),
                        verticalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        Text(
                            "Android Push Notification",
                            color = notificationInk,
                            fontWeight = FontWeight.ExtraBold
                        )
                        // These readiness rows mirror the values computed above, so a permission
                        // result refreshes them through permissionRefresh.
                        PushStateRow("Background Listener", localListenerReady)
                        PushStateRow("สิทธิ์แจ้งเตือน Android", androidNotificationsReady)
                        PushStateRow("เสียง Android", androidSoundReady)
                        // The FCM rows appear only when Firebase is available; otherwise a note is
                        // shown that delivery works through the background listener.
                        if (fcmBuildReady) {
                            PushStateRow("Firebase ใน APK (เสริม)", true)
                            PushStateRow("ผูก FCM กับสาขานี้ (เสริม)", fcmTokenReady)
                        } else {
                            Text(
                                "FCM เป็นช่องทางเสริมและยังไม่ได้ Provision ในโปรเจกต์นี้ · " +
                                    "การแจ้งเตือนตอนออกจากแอปใช้ Background Listener ได้โดยไม่พึ่ง FCM",
                                color = Color(0xFF71849B),
                                fontSize = 10.sp
                            )
                        }
                        // The first matching branch wins. A missing runtime permission on Android
                        // 13 and later comes first, then notifications blocked for any other
                        // reason, and only a fully allowed state shows the test button.
                        if (!androidNotificationPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            Button(
                                onClick = {
                                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(containerColor = notificationBlue)
                            ) {
                                Text("อนุญาต Android Notification")
                            }
                            // This is a fallback to the app's system notification page, for when
                            // the in-app permission request cannot be used.
                            OutlinedButton(
                                onClick = {
                                    context.startActivity(
                                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                                            Settings.EXTRA_APP_PACKAGE,
                                            context.packageName
                                        )
                                    )
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("เปิดสิทธิ์จาก Android Settings")
                            }
                        } else if (!androidNotificationsReady) {
                            OutlinedButton(
                                onClick = {
                                    context.startActivity(
                                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                                            Settings.EXTRA_APP_PACKAGE,
                                            context.packageName
                                        )
                                    )
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("เปิด Android Notification")
                            }
                        } else {
                            OutlinedButton(
                                onClick = {
                                    savedMessage = if (NativeQrNotificationPublisher.showTest(context, settings.soundEnabled)) {
                                        "ส่ง Android Notification ทดสอบแล้ว"
                                    } else {
                                        "ส่ง Notification ไม่สำเร็จ กรุณาตรวจสิทธิ์ Android"
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("ทดสอบเด้ง Notification")
                            }
                        }
                        // Appears only when sound is wanted and notifications are allowed but some
                        // sound check fails. It opens the system page for the channel named by
                        // CHANNEL_SOUND_ID.
                        if (settings.soundEnabled && androidNotificationsReady && !androidSoundReady) {
                            OutlinedButton(
                                modifier = Modifier.fillMaxWidth(),
                                onClick = {
                                    context.startActivity(
                                        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                                            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                            putExtra(
                                                Settings.EXTRA_CHANNEL_ID,
                                                NativeQrNotificationPublisher.CHANNEL_SOUND_ID
                                            )
                                        }
                                    )
                                }
                            ) { Text("เปิดเสียงช่อง Notification") }
                        }
                        Text(
                            "สถานะใช้งานจริงต้องเป็น Background Listener + สิทธิ์ Android + เสียง Android พร้อม ส่วน FCM เป็นช่องทางเสริมสำหรับ push จาก server",
                            color = if (localListenerReady && androidSoundReady) Color(0xFF178A50) else Color(0xFFB05A36),
                            fontSize = 11.sp
                        )
                    }
                }
                // Load and save errors share this line, so a later error replaces the earlier one.
                errorMessage?.let { Text(it, color = Color(0xFFB33A49), fontSize = 12.sp) }
                if (savedMessage.isNotBlank()) {
                    Text(savedMessage, color = Color(0xFF178A50), fontWeight = FontWeight.Bold)
                }
                // The button is rendered only after loading. It stays disabled while saving, or
                // after any load or save error that contains the no-permission substring.
                Button(
                    onClick = { saveSettings() },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !isSaving &&
                        (errorMessage == null || !errorMessage.orEmpty().contains("ไม่มีสิทธิ์")),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = notificationBlue)
                ) {
                    // While saving, a small spinner replaces the label so the button keeps its
                    // size.
                    if (isSaving) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text("บันทึกการตั้งค่า", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // Drawn after the Column inside the Box, so the menu sits on top of the scrollable
        // content.
        HomeBottomMenu(
            modifier = Modifier.align(Alignment.BottomCenter),
            active = "settings",
            onTab = onTab
        )
    }
    }
}

/**
 * A stateless row: the caller owns the checked value and receives every new value through
 * onChecked.
 */
@Composable
private fun SettingSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    onChecked: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = notificationInk, fontWeight = FontWeight.Bold)
            Text(subtitle, color = Color(0xFF71849B), fontSize = 11.sp)
        }
        Switch(checked = checked, onCheckedChange = onChecked, enabled = enabled)
    }
}

/**
 * Shows a label with a green ready text or an orange not-ready text, using the same two colors as
 * the summary hint.
 */
@Composable
private fun PushStateRow(label: String, ready: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = Color(0xFF5F728D), fontSize = 12.sp)
        Text(
            if (ready) "พร้อม" else "ยังไม่พร้อม",
            color = if (ready) Color(0xFF178A50) else Color(0xFFB05A36),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Shared by the screen's spinners and primary buttons, and by the row text through
 * notificationInk.
 */
private val notificationBlue = Color(0xFF176DED)
private val notificationInk = Color(0xFF172B4E)
