/*
 * Builds a settings page that loads the branch's order-kitchen policy once per session, lets the
 * user change three flags locally and saves them in a coroutine. The policy, notice, error and
 * busy holders are keyed on session.id, so a new session drops unsaved edits and starts a new
 * load. A LaunchedEffect fills the policy and clears the loading flag, and the rows appear only
 * after that. Each row edits a copy of the held policy, and the save button hands the holders
 * themselves, not their values, to saveOrderKitchenSettings.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebOrderKitchenPolicy
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosEntitlements
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Shared by the page title, the subtitle and the row text, so the screen and its rows stay in one
 * palette.
 */
private val orderKitchenInk = Color(0xFF172B4E)
private val orderKitchenMuted = Color(0xFF71849B)
private val orderKitchenBlue = Color(0xFF176DED)

/**
 * Settings page "order_kitchen": the branch's order popup, automatic kitchen sending and
 * automatic kitchen printing. The popup and sending need the QR ordering feature, printing needs
 * kitchen printing; a missing entitlement counts as enabled, as on the settings hub. A flag IT has
 * forced shows its effective value and cannot be changed here.
 */
@Composable
fun NativeOrderKitchenSettingsScreen(
    client: WebPosClient,
    session: WebPosSession,
    entitlements: WebPosEntitlements?,
    onBack: () -> Unit,
    onTab: (String) -> Unit,
) {
    // The scope is tied to this composition, so a save launched from it is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // A null entitlements object makes both features count as available; a non-null one decides
    // each feature by its key.
    val canQrOrdering = entitlements?.featureEnabled("qr_table_ordering") ?: true
    val canKitchenPrinting = entitlements?.featureEnabled("kitchen_printing") ?: true
    // These are plain holders rather than delegated vars so they can be passed to
    // saveOrderKitchenSettings; keying them on session.id resets them when the session changes.
    val policyState = remember(session.id) { mutableStateOf<WebOrderKitchenPolicy?>(null) }
    val noticeState = remember(session.id) { mutableStateOf("") }
    val errorState = remember(session.id) { mutableStateOf("") }
    val busyState = remember(session.id) { mutableStateOf(false) }
    // This starts true so the spinner shows before the first response, and only the finally block
    // below clears it.
    var loading by remember(session.id) { mutableStateOf(true) }

    // The load runs again when the client or the session id changes.
    LaunchedEffect(client, session.id) {
        try {
            policyState.value = client.orderKitchenPolicy(session)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A WebPosApiException shows its code; any other exception shows its message, or
            // nothing after the prefix if the message is null.
            errorState.value = "โหลดการตั้งค่าไม่สำเร็จ: ${(e as? WebPosApiException)?.code ?: e.message.orEmpty()}"
        } finally {
            // Because this sits in finally, the spinner ends on success and failure alike; after a
            // failure the policy stays null, so neither spinner nor card shows, only the error
            // text.
            loading = false
        }
    }

    Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
        Box(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 112.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                TextButton(onClick = onBack, content = settingsBackButtonText)
                Text(nativeUiText("settings.order_kitchen", "การแจ้งเตือนออเดอร์และครัว"), color = orderKitchenInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                Text(nativeUiText("settings.order_kitchen.subtitle", "POP UP, ส่งเข้าครัวอัตโนมัติ และพิมพ์ครัวอัตโนมัติ พร้อม IT override"), color = orderKitchenMuted, fontSize = 11.sp)
                // The policy is read once per composition; each switch callback copies from this
                // snapshot, so a tap changes one field and keeps the others as shown.
                val policy = policyState.value
                if (loading) {
                    Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = orderKitchenBlue)
                    }
                } else if (policy != null) {
                    Surface(shape = RoundedCornerShape(18.dp), color = Color.White) {
                        Column(Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // The popup and auto-send rows both depend on canQrOrdering, and every
                            // row locks while busyState is true. Toggling only replaces the local
                            // policy; nothing is sent until Save is pressed.
                            OrderKitchenSwitchRow(
                                "POP UP ออเดอร์ใหม่",
                                "แสดงหน้าต่างแจ้งเตือนเมื่อมีออเดอร์จาก QR โต๊ะ",
                                policy.popupEnabled, policy.effectivePopupEnabled, policy.popupForcedByIt,
                                canQrOrdering, "แพ็กเกจนี้ยังไม่เปิดระบบสั่งอาหารผ่าน QR", !busyState.value,
                            ) { policyState.value = policy.copy(popupEnabled = it) }
                            OrderKitchenSwitchRow(
                                "ส่งเข้าครัวอัตโนมัติ",
                                "ส่งออเดอร์จาก QR โต๊ะเข้าครัวทันทีโดยไม่ต้องกดยืนยัน",
                                policy.kitchenAutoSendEnabled, policy.effectiveKitchenAutoSendEnabled, policy.sendForcedByIt,
                                canQrOrdering, "แพ็กเกจนี้ยังไม่เปิดระบบสั่งอาหารผ่าน QR", !busyState.value,
                            ) { policyState.value = policy.copy(kitchenAutoSendEnabled = it) }
                            OrderKitchenSwitchRow(
                                "พิมพ์ครัวอัตโนมัติ",
                                "พิมพ์ใบสั่งครัวทันทีเมื่อออเดอร์เข้าครัว",
                                policy.kitchenAutoPrintEnabled, policy.effectiveKitchenAutoPrintEnabled, policy.printForcedByIt,
                                canKitchenPrinting, "แพ็กเกจนี้ยังไม่เปิดระบบพิมพ์ครัว", !busyState.value,
                            ) { policyState.value = policy.copy(kitchenAutoPrintEnabled = it) }
                            // The old notice and error are cleared before the launch so that a
                            // previous message never sits beside the new result. Nothing in this
                            // composable sets busyState back to false, so the rows and the button
                            // stay locked until saveOrderKitchenSettings, which receives the
                            // holder, changes it.
                            Button(
                                onClick = {
                                    busyState.value = true
                                    noticeState.value = ""
                                    errorState.value = ""
                                    scope.launch {
                                        saveOrderKitchenSettings(client, session, canQrOrdering, canKitchenPrinting, policyState, noticeState, errorState, busyState)
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().height(50.dp),
                                enabled = !busyState.value && (canQrOrdering || canKitchenPrinting),
                                colors = ButtonDefaults.buttonColors(containerColor = orderKitchenBlue),
                                content = settingsSaveButtonText,
                            )
                        }
                    }
                }
                // The notice and error texts sit outside the loaded card, so a load error still
                // shows when the policy is null.
                if (noticeState.value.isNotBlank()) Text(noticeState.value, color = Color(0xFF178A50), fontSize = 12.sp)
                if (errorState.value.isNotBlank()) Text(errorState.value, color = Color(0xFFB33A49), fontSize = 12.sp)
            }
            // The menu is drawn over the bottom of the Box; the column's 112dp bottom padding
            // leaves room under the last content for this overlay.
            HomeBottomMenu(Modifier.align(Alignment.BottomCenter), "settings", onTab)
        }
    }
}

/**
 * One flag: a forced flag shows its effective value with the IT note, a flag the package lacks
 * shows the package note; either way its switch is locked.
 */
@Composable
private fun OrderKitchenSwitchRow(
    title: String,
    subtitle: String,
    enabled: Boolean,
    effective: Boolean,
    forcedByIt: Boolean,
    allowed: Boolean,
    lockedNote: String,
    editable: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // A forced flag shows its effective value rather than the stored one; for example, stored
    // false with an effective value of true shows the switch as on.
    val checked = if (forcedByIt) effective else enabled
    // The row takes taps only when it is editable (not busy), allowed by the package and not
    // forced; toggleable passes the negation of checked to onChange.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, enabled = editable && allowed && !forcedByIt, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(Modifier.weight(1f)) {
            Text(title, color = orderKitchenInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = orderKitchenMuted, fontSize = 11.sp, lineHeight = 15.sp)
            // The forced case is tested first, so a flag that is both forced and not allowed shows
            // only the IT note.
            when {
                forcedByIt -> Text("IT override: ${if (effective) "เปิด" else "ปิด"} · แก้ไขจากเครื่องนี้ไม่ได้", color = Color(0xFFC17717), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                !allowed -> Text(lockedNote, color = Color(0xFFC17717), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The row takes the tap, so the switch only shows the value.
        Switch(checked = checked, onCheckedChange = null, enabled = editable && allowed && !forcedByIt)
    }
}
