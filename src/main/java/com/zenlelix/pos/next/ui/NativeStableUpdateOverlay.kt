/*
 * Runs update checks for the native APK and shows the install prompt once an update is ready. A
 * first effect calls checkAndStart when the composable enters and then every six hours. A second
 * effect polls every three seconds while the phase is "downloading". The dialog opens only when
 * the caller allows it and the phase is "ready".
 */
package com.zenlelix.pos.next.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.zenlelix.pos.next.core.update.NativeApkUpdateManager
import kotlinx.coroutines.delay

@Composable
fun NativeStableUpdateOverlay(allowPrompt: Boolean) {
    val context = LocalContext.current
    val state by NativeApkUpdateManager.state.collectAsState()
    // Holds the versionName the user put off, so the dialog stays hidden only for that version and
    // a newer version prompts again.
    var dismissedVersion by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        while (true) {
            NativeApkUpdateManager.checkAndStart(context.applicationContext)
            // 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours.
            delay(6 * 60 * 60 * 1000L)
        }
    }
    // Restarts on each phase change, and reads the manager's current phase after each poll so the
    // loop stops as soon as the download leaves "downloading".
    LaunchedEffect(state.phase) { if (state.phase == "downloading") { delay(3000L); while (true) { NativeApkUpdateManager.poll(context.applicationContext); if (NativeApkUpdateManager.state.value.phase != "downloading") break; delay(3000L) } } }
    if (allowPrompt && state.phase == "ready" && state.versionName != dismissedVersion) {
        AlertDialog(
            onDismissRequest = { dismissedVersion = state.versionName },
            confirmButton = { TextButton(onClick = { NativeApkUpdateManager.openSystemInstaller(context) }) { Text("อัปเดต") } },
            dismissButton = { TextButton(onClick = { dismissedVersion = state.versionName }) { Text("ภายหลัง") } },
            title = { Text("อัปเดตพร้อมติดตั้ง") },
            text = { Text("ดาวน์โหลดเวอร์ชัน ${state.versionName} และตรวจสอบไฟล์ APK กับลายเซ็นแล้ว กดติดตั้งเพื่อเปิดหน้าติดตั้งของ Android ระบบจะขอให้ยืนยันการอัปเดต และจะไม่ลบข้อมูลหรือสร้างบิลใหม่") },
        )
    }
}
