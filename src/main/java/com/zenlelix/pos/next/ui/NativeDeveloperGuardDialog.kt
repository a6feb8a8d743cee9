/*
 * Blocking dialogs for the device security gate. One appears only when the given developer signals
 * report detection and lists their details. The other shows a wait message with no buttons.
 * Neither can be closed by back press, an outside tap or onDismissRequest, so each stays until the
 * caller stops composing it.
 */
package com.zenlelix.pos.next.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import com.zenlelix.pos.next.core.security.AndroidDeveloperSignals

@Composable
fun NativeDeveloperGuardDialog(signals: AndroidDeveloperSignals) {
    // With no detection nothing is composed, so the caller can always include this dialog and let
    // the signals decide.
    if (!signals.detected) return
    val context = LocalContext.current
    AlertDialog(
        // The dialog cannot be dismissed; the user has to fix the device settings.
        onDismissRequest = {},
        confirmButton = {
            Button(onClick = {
                runCatching {
                    // NEW_TASK is added because the context may not be an activity; runCatching
                    // drops any failure to open settings and leaves the dialog in place.
                    context.startActivity(
                        Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }) {
                Text("เปิดการตั้งค่า")
            }
        },
        title = { Text("ตรวจพบโหมดนักพัฒนา") },
        text = {
            Text(
                "ฝ่าย IT ของร้านนี้เปิดระบบป้องกัน Android ไว้\n" +
                    "ตรวจพบ: ${signals.details}\n\n" +
                    "กรุณาเปิดการตั้งค่า Android และปิด Developer Options รวมถึง " +
                    "USB Debugging / Wireless Debugging แล้วกลับเข้าแอปอีกครั้ง " +
                    "ระบบจะตรวจสอบสถานะให้อัตโนมัติ\n\n" +
                    "การเชื่อมต่อเครื่องพิมพ์ USB ตามปกติไม่ถือว่าเป็นการเปิดโหมดนักพัฒนา",
            )
        },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    )
}

@Composable
fun NativeDeveloperPolicyLoadingDialog() {
    // There is no confirm button and no way to dismiss it, so the caller must stop composing it to
    // close it.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        title = { Text("กรุณารอสักครู่") },
        text = { Text("ตรวจสอบนโยบายความปลอดภัย…") },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    )
}
