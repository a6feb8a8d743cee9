/*
 * Shows a blocking modal dialog that gives feedback on a sale's payment phase. Nothing is shown
 * for "idle", a green check with completion text for "success", and a spinner with waiting text
 * for any other value. The dialog cannot be dismissed by the user, so it stays up until the caller
 * recomposes it with "idle".
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun PaymentFeedbackOverlay(phase: String) {
    // Returning before emitting a Dialog is the only way the overlay goes away, so the caller must
    // set phase back to "idle" once feedback is done.
    if (phase == "idle") return
    // Only the exact string "success" counts as done; any other non-idle value, including an
    // unexpected one, gets the in-progress look.
    val success = phase == "success"
    // Both dismiss flags are off and onDismissRequest does nothing, so back presses and outside
    // taps cannot close the dialog mid-save.
    Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
        Surface(
            shape = RoundedCornerShape(28.dp),
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 34.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (success) {
                    Box(modifier = Modifier.size(88.dp).background(Color(0xFFE5F8EC), CircleShape), contentAlignment = Alignment.Center) {
                        Text("✓", color = Color(0xFF1B9B51), fontSize = 53.sp, fontWeight = FontWeight.ExtraBold)
                    }
                } else {
                    // The spinner's box matches the 88dp check circle, so the card keeps its size
                    // when the phase flips.
                    Box(modifier = Modifier.size(88.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(69.dp), color = Color(0xFF176EED), strokeWidth = 6.dp)
                    }
                }
                // spacedBy also applies around this spacer, so the gap between icon and title is
                // 12 + 3 + 12 = 27dp.
                Spacer(Modifier.height(3.dp))
                Text(
                    if (success) "ขายสำเร็จ" else "กำลังบันทึกการขาย",
                    color = if (success) Color(0xFF16874B) else Color(0xFF122B52),
                    fontSize = 21.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    if (success) "ระบบบันทึกยอดขายเรียบร้อยแล้ว" else "กรุณารอระบบยืนยันรายการ อย่าปิดแอปหรือกดชำระซ้ำ",
                    color = Color(0xFF6B7E99),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp,
                )
            }
        }
    }
}
