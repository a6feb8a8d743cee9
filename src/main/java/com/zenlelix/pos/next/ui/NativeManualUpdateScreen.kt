/*
 * Lets a staff member check for an app update on demand and hands a ready build to Android's
 * installer. The button calls NativeApkUpdateManager.checkAndStart and records the click time in
 * checkedAt. The screen then watches the manager's shared state flow. An effect keyed on checkedAt
 * and the update phase opens the system installer when the phase reaches "ready", or shows an
 * error when it reaches "failed". The click must come first: without checkedAt the effect ignores
 * every phase, so a build made ready elsewhere never opens the installer just because this screen
 * is visited.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.update.NativeApkUpdateManager
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * Shared by both failure paths below: an exception thrown by checkAndStart on click, and a
 * "failed" phase reported later through the manager's state.
 */
private const val updateCheckFailed = "ตรวจหาอัปเดตไม่สำเร็จ กรุณาลองใหม่อีกครั้ง"

/**
 * Asks the stable-update channel for a newer build on demand. Installing always goes through
 * Android's own confirmation, and only where allowApkInstall lets this device install updates.
 */
@Composable
fun NativeManualUpdateScreen(allowApkInstall: Boolean, onBack: () -> Unit, onTab: (String) -> Unit) {
    // Needed by openSystemInstaller in the effect; the click handler passes its applicationContext
    // instead.
    val context = LocalContext.current
    // When the last check was asked for on this screen; null until then.
    var checkedAt by remember { mutableStateOf<Long?>(null) }
    // Failure text for this visit only; the next successful click clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // Shared state of the update manager. Each new value recomposes the screen and may re-run the
    // effect below, which compares only the phase string.
    val update by NativeApkUpdateManager.state.collectAsState()
    // A check asked for here opens Android's installer once its build is downloaded and checked.
    LaunchedEffect(checkedAt, update.phase) {
        // Because checkedAt is a key, each successful click gives it a new value and re-runs the
        // effect even when the phase is unchanged, so a build already "ready" opens the installer
        // again.
        if (checkedAt == null) return@LaunchedEffect
        if (update.phase == "ready") NativeApkUpdateManager.openSystemInstaller(context)
        if (update.phase == "failed") error = updateCheckFailed
    }
    Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
        Box(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 112.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                TextButton(onClick = onBack, content = `ComposableSingletons$NativeManualUpdateScreenKt`.`lambda$-1318004568`)
                Text("อัปเดตแอป", color = moreInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                Surface(shape = RoundedCornerShape(18.dp), color = Color.White) {
                    Column(Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            "ตรวจหาเวอร์ชันเสถียรล่าสุดที่ลงนามแล้ว เมื่อพบจะดาวน์โหลดและตรวจสอบไฟล์ก่อน แล้ว Android จะขอให้ยืนยันการติดตั้งทุกครั้ง ข้อมูลและบิลในเครื่องจะไม่ถูกลบ",
                            color = moreMuted,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                        // runCatching turns any exception from checkAndStart into the failure
                        // message. Only a call that returns sets checkedAt, which arms the effect
                        // above. The button is disabled when allowApkInstall is false, so no check
                        // can start then.
                        Button(
                            onClick = {
                                runCatching { NativeApkUpdateManager.checkAndStart(context.applicationContext) }
                                    .onSuccess { checkedAt = System.currentTimeMillis(); error = null }
                                    .onFailure { error = updateCheckFailed }
                            },
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                            enabled = allowApkInstall,
                            colors = ButtonDefaults.buttonColors(containerColor = moreBlue),
                            content = `ComposableSingletons$NativeManualUpdateScreenKt`.`lambda$2105700768`,
                        )
                        if (!allowApkInstall) {
                            Text("เครื่องนี้ยังไม่อนุญาตให้ติดตั้งอัปเดตจากแอป กรุณาติดต่อผู้ดูแลระบบ", color = moreMuted, fontSize = 12.sp)
                        }
                        checkedAt?.let {
                            // checkedAt is epoch milliseconds from System.currentTimeMillis, shown
                            // as day/month/year and 24-hour time in the bangkok zone.
                            val time = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").format(Instant.ofEpochMilli(it).atZone(bangkok))
                            Text("ตรวจหาอัปเดตแล้วเมื่อ $time · หากมีเวอร์ชันใหม่ Android จะแสดงหน้ายืนยันการติดตั้ง", color = Color(0xFF178A50), fontSize = 12.sp)
                        }
                        error?.let { Text(it, color = Color(0xFFB33A49), fontSize = 12.sp) }
                    }
                }
            }
            // Drawn over the bottom of the Box; the Column's 112 dp bottom padding lets its last
            // content scroll clear of this menu.
            HomeBottomMenu(Modifier.align(Alignment.BottomCenter), "history", onTab)
        }
    }
}
