/*
 * Shows a modal dialog in which an approver types a numeric PIN on an on-screen keypad and hands
 * it to the caller through onApprove. The PIN lives only in this composable's local state. Keypad
 * taps edit that state, and the PIN is submitted by a confirm button, or, when autoSubmit is set,
 * by a timed effect once typing pauses. Before onApprove is called, the PIN is cleared, so the
 * same digits are never sent twice. The caller owns busy and error: busy locks the keypad, the
 * submit paths and every way of dismissing, and error is simply displayed.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

@Composable
fun NativeCancelBillPinDialog(
    title: String,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onApprove: (String) -> Unit,
    actionLabel: String = "ยืนยันการยกเลิก",
    actionNote: String = "ระบบจะตรวจสิทธิ์จากเซิร์ฟเวอร์ก่อนเปลี่ยนสถานะบิล",
    autoSubmit: Boolean = false
) {
    // Digits-only string, held across recompositions by remember; the keypad keeps it between 0
    // and 12 characters, and both submit paths reset it to empty.
    var pin by remember { mutableStateOf("") }

    // Auto-submit once the PIN has stayed unchanged for 2 seconds.
    LaunchedEffect(pin, busy, autoSubmit) {
        // Because pin, busy and autoSubmit are the effect keys, each keypress cancels the pending
        // delay and starts a new one. For example, typing 1234 and then 5 one second later submits
        // 12345 two seconds after the 5. A switch to busy also cancels the wait.
        if (autoSubmit && !busy && pin.length in 4..12) {
            delay(2_000)
            // The value is captured before clearing. Clearing changes the key, which relaunches
            // the effect, but with an empty PIN the length check fails, so it does nothing.
            val submitted = pin
            pin = ""
            onApprove(submitted)
        }
    }

    // While busy, back press, outside taps and the dismiss request are all ignored, so a running
    // check cannot be abandoned halfway.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !busy,
            dismissOnClickOutside = !busy
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(27.dp),
            color = Color(0xFFFDFEFF),
            shadowElevation = 13.dp
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 21.dp, vertical = 19.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier.size(52.dp).background(Color(0xFFE7F0FF), CircleShape),
                    contentAlignment = Alignment.Center
                ) { Text("🔐", fontSize = 26.sp) }

                Text(
                    title,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color(0xFF172749),
                    textAlign = TextAlign.Center
                )
                Text(
                    "กรอกรหัส PIN ของผู้มีสิทธิ์อนุมัติ ตามการตั้งค่า ZenleLix หลัก",
                    fontSize = 12.sp,
                    color = Color(0xFF73839A),
                    textAlign = TextAlign.Center
                )

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(17.dp),
                    color = Color(0xFFF0F5FD)
                ) {
                    Column(
                        modifier = Modifier.padding(vertical = 14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Each digit becomes one asterisk, so "1234" shows as "* * * *". An empty
                        // PIN shows a four-dot placeholder in a lighter colour.
                        val masked = if (pin.isEmpty()) "• • • •" else List(pin.length) { "*" }.joinToString(" ")
                        Text(
                            masked,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.ExtraBold,
                            color = if (pin.isEmpty()) Color(0xFFABB9CE) else Color(0xFF172749),
                            textAlign = TextAlign.Center
                        )
                        // Shows the live digit count so the user can see when the 4-digit minimum
                        // is reached.
                        Text("${pin.length} หลัก", fontSize = 11.sp, color = Color(0xFF8796AD))
                    }
                }

                // Four rows of three keys form the keypad; the bottom row holds the clear key,
                // zero and backspace.
                listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("ล้าง", "0", "⌫")).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        row.forEach { key ->
                            OutlinedButton(
                                onClick = {
                                    if (!busy) pin = when (key) {
                                        "⌫" -> pin.dropLast(1)
                                        "ล้าง" -> ""
                                        else -> if (pin.length < 12) pin + key else pin
                                    }
                                },
                                modifier = Modifier.weight(1f).height(52.dp),
                                enabled = !busy,
                                shape = RoundedCornerShape(15.dp),
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                // The clear key is drawn smaller and in red so it reads as a
                                // destructive action rather than a digit.
                                Text(key, color=if(key=="ล้าง") Color(0xFFB94A60) else Color(0xFF172749), fontSize=if(key=="ล้าง") 13.sp else 23.sp, fontWeight=FontWeight.Bold)
                            }
                        }
                    }
                }

                // The caller's message appears only when it is non-null; clearing it is up to the
                // caller.
                if (error != null) {
                    Text(error, color = Color(0xFFB4233A), fontSize = 12.sp, textAlign = TextAlign.Center)
                }

                Text(
                    actionNote,
                    fontSize = 11.sp,
                    color = Color(0xFF8091A6),
                    textAlign = TextAlign.Center
                )

                // With auto-submit, a spinner shows while busy and otherwise a hint about the
                // two-second pause. Without auto-submit, a manual confirm button is shown instead.
                if (busy && autoSubmit) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color(0xFF176DED))
                } else if (autoSubmit) {
                    Text("หยุดพิมพ์ 2 วินาทีเพื่อ${actionLabel}อัตโนมัติ", fontSize = 12.sp, color = Color(0xFF176DED), textAlign = TextAlign.Center)
                } else {
                    Button(
                        onClick = {
                            if (!busy && pin.length in 4..12) {
                                val submitted = pin
                                pin = ""
                                onApprove(submitted)
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        enabled = !busy && pin.length in 4..12,
                        shape = RoundedCornerShape(15.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF176DED))
                    ) { Text(actionLabel, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                }
                // The cancel button calls onDismiss directly and is disabled while busy, matching
                // the dialog's own dismiss settings.
                TextButton(onClick = onDismiss, enabled = !busy) { Text("ยกเลิก") }
            }
        }
    }
}
