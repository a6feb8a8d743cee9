/*
 * Shows an alert dialog saying that the named feature is not enabled in the current package or
 * settings. When no label is given, it shows nothing at all.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun NativePackageLockDialog(
    targetLabel: String?,
    onDismiss: () -> Unit,
) {
    // A null label means the dialog is hidden, so this composition returns early and draws no
    // dialog.
    if (targetLabel == null) return
    // The confirm button and onDismissRequest both call the same onDismiss. Closing by the button
    // or by dismissing the dialog therefore behaves the same way.
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(24.dp),
        confirmButton = {
            Button(
                onClick = onDismiss,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF176DED)),
            ) { Text("ปิด", fontWeight = FontWeight.Bold) }
        },
        title = { Text("แพ็กเกจไม่รองรับนี้") },
        text = {
            Text(
                text = "“$targetLabel” ไม่ได้เปิดใช้งานในแพ็กเกจหรือการตั้งค่าปัจจุบันจากระบบ IT กรุณาติดต่อผู้ดูแลระบบ IT หรือเปลี่ยนแพ็กเกจเพื่อเปิดใช้งานฟีเจอร์นี้",
                color = Color(0xFF66758D),
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        },
    )
}
