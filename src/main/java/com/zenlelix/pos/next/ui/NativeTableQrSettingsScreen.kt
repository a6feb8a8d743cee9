/*
 * Loads the branch's table floor (tables and zones) once for each client and session, then lists
 * each table with its zone name. Tapping a table opens a dialog and fetches that table's QR policy
 * through loadTableQrPolicy; the mode and minutes fields are filled from the loaded policy, and
 * saveTableQrPolicy sends them back. The selected, policy, mode, ttl, notice, error and busy state
 * holders are passed into those two helpers rather than returned from them. busy is set before
 * each load or save, and while it is set the dialog cannot be dismissed or edited and no other
 * table can be opened.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebDiningTable
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebTableFloor
import com.zenlelix.pos.next.core.webpos.WebTableQrPolicy
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * These colours have the same values as the printer screen's colours but are private copies, so
 * changing one set does not change the other.
 */
private val tableQrInk = Color(0xFF172B4E)
private val tableQrMuted = Color(0xFF71849B)
private val tableQrBlue = Color(0xFF176DED)

/**
 * Settings page "table_qr": the branch's tables; tapping one loads its QR policy into a dialog
 * where the QR either lives for a number of minutes ("ttl") or until the bill closes ("bill").
 */
@Composable
fun NativeTableQrSettingsScreen(client: WebPosClient, session: WebPosSession, onBack: () -> Unit, onTab: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on session.id, so a new session starts with no floor and the spinner showing; a null
    // floor also remains after a failed load.
    var floor by remember(session.id) { mutableStateOf<WebTableFloor?>(null) }
    var loading by remember(session.id) { mutableStateOf(true) }
    val selected = remember(session.id) { mutableStateOf<WebDiningTable?>(null) }
    val policy = remember(session.id) { mutableStateOf<WebTableQrPolicy?>(null) }
    val mode = remember(session.id) { mutableStateOf("ttl") }
    val ttl = remember(session.id) { mutableStateOf("") }
    val notice = remember(session.id) { mutableStateOf<String?>(null) }
    val error = remember(session.id) { mutableStateOf<String?>(null) }
    val busy = remember(session.id) { mutableStateOf(false) }

    // Runs on first composition and again when the client or session id changes; loading is
    // cleared in finally, so the spinner stops after a success and after a failure alike.
    LaunchedEffect(client, session.id) {
        try {
            floor = client.diningTables(session)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen ends the load instead of showing
            // a connection error.
            throw e
        } catch (e: Exception) {
            // Only a WebPosApiException with status 403 gets the permission or package message;
            // every other failure, including network errors, gets the connection message.
            error.value = if (e is WebPosApiException && e.status == 403) {
                "ไม่มีสิทธิ์ดูโต๊ะ หรือแพ็กเกจนี้ยังไม่ได้เปิดฟีเจอร์โต๊ะ"
            } else {
                "โหลดโต๊ะไม่ได้ กรุณาตรวจสอบการเชื่อมต่อ"
            }
        } finally {
            loading = false
        }
    }

    // A tap while a load or save is running is ignored. Setting selected opens the dialog at once,
    // and clearing policy makes it show a spinner until the load returns.
    fun open(table: WebDiningTable) {
        if (busy.value) return
        selected.value = table
        policy.value = null
        notice.value = null
        error.value = null
        busy.value = true
        scope.launch {
            // The launched coroutine suspends here until the loader returns, so the lines below
            // see whatever policy it stored.
            loadTableQrPolicy(client, session, table, policy, error, busy)
            // The form starts from the loaded policy; a failed load leaves no policy to edit.
            policy.value?.let {
                mode.value = it.mode
                // A policy with ttlMinutes 30 fills the field with "30"; a null ttlMinutes leaves
                // the field empty.
                ttl.value = it.ttlMinutes?.toString().orEmpty()
            }
        }
    }

    // Clearing selected removes the dialog. The notice is kept, and mode and ttl keep their last
    // values until the next successful load overwrites them.
    fun close() {
        selected.value = null
        policy.value = null
        error.value = null
    }

    // The dialog is composed only while a table is selected.
    val table = selected.value
    if (table != null) {
        val loaded = policy.value
        // Dismissing by tapping outside or pressing back does nothing while busy. The save button
        // is enabled only when loaded is non-null and nothing is busy, and the loaded!! inside its
        // click relies on that check.
        AlertDialog(
            onDismissRequest = { if (!busy.value) close() },
            confirmButton = {
                Button(
                    onClick = {
                        busy.value = true
                        error.value = null
                        scope.launch { saveTableQrPolicy(client, session, loaded!!, mode, ttl, notice, selected, policy, error, busy) }
                    },
                    enabled = loaded != null && !busy.value,
                    colors = ButtonDefaults.buttonColors(containerColor = tableQrBlue),
                    content = qrSaveButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { close() }, enabled = !busy.value, content = qrCancelButtonText) },
            title = { Text("QR โต๊ะ ${table.code.ifBlank { table.name }}", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // With no policy and busy cleared, as after a failed load, the body shows only
                    // the error line below.
                    if (loaded == null) {
                        if (busy.value) CircularProgressIndicator(color = tableQrBlue)
                    } else {
                        // Both the whole row and the radio button set the mode, so a tap anywhere
                        // on the row selects that option.
                        listOf("ttl" to "ตามเวลา (นาที)", "bill" to "ใช้งานจนปิดบิล").forEach { (value, label) ->
                            Row(
                                Modifier.fillMaxWidth().selectable(selected = mode.value == value, enabled = !busy.value, onClick = { mode.value = value }),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(selected = mode.value == value, onClick = { mode.value = value }, enabled = !busy.value)
                                Text(label, color = tableQrInk)
                            }
                        }
                        // The minutes field is shown for any mode except "bill", including a mode
                        // value that is neither option. Input is limited to digits and at most 4
                        // characters, so 9999 is the largest value.
                        if (mode.value != "bill") {
                            OutlinedTextField(
                                value = ttl.value,
                                onValueChange = { ttl.value = it.filter(Char::isDigit).take(4) },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !busy.value,
                                label = qrExpiryLabel,
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            )
                        } else {
                            Text("QR ใช้ได้จนกว่าจะปิดบิลของโต๊ะนี้", color = tableQrMuted, fontSize = 12.sp)
                        }
                    }
                    // Errors from loading or saving the policy appear inside the dialog; the
                    // page-level error line is hidden while a table is selected, so the same
                    // message is not shown twice.
                    error.value?.let { Text(it, color = Color(0xFFB33A49), fontSize = 12.sp) }
                }
            },
        )
    }

    Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
        Box(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 112.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                TextButton(onClick = onBack, content = settingsBackButtonText)
                Text(nativeUiText("settings.table_qr", "ตั้งค่า QR โต๊ะ"), color = tableQrInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                Text(nativeUiText("settings.table_qr.subtitle", "กำหนดอายุ QR แบบตามเวลา/ชั่วโมง หรือใช้งานจนปิดบิล"), color = tableQrMuted, fontSize = 11.sp)
                notice.value?.let { Text(it, color = Color(0xFF178A50), fontSize = 12.sp) }
                if (selected.value == null) error.value?.let { Text(it, color = Color(0xFFB33A49), fontSize = 12.sp) }
                // The lookup map is rebuilt on each composition. A table with a null zoneId, or a
                // zone id missing from the floor, shows "-".
                val zoneById = floor?.zones.orEmpty().associateBy { it.id }
                when {
                    loading -> Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = tableQrBlue)
                    }
                    // This branch covers both a failed load (floor is null) and a floor with no
                    // tables, so after a failure the error and the empty message appear together.
                    // The floor!! in the next branch relies on this check having passed.
                    floor?.tables.isNullOrEmpty() -> Text("ยังไม่มีโต๊ะในสาขานี้", color = tableQrMuted, fontSize = 12.sp)
                    else -> floor!!.tables.forEach { row ->
                        Surface(
                            Modifier.fillMaxWidth().clickable(enabled = !busy.value) { open(row) },
                            shape = RoundedCornerShape(14.dp),
                            color = Color.White,
                        ) {
                            Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    // A table's code is shown when present, otherwise its name,
                                    // matching the dialog title.
                                    Text(row.code.ifBlank { row.name }, color = tableQrInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                    Text(row.zoneId?.let { zoneById[it]?.name } ?: "-", color = tableQrMuted, fontSize = 11.sp)
                                }
                                Text("›", color = tableQrBlue, fontSize = 24.sp)
                            }
                        }
                    }
                }
            }
            // The bottom menu is drawn over the scrolling column; the column's 112 dp bottom
            // padding keeps the last rows clear of it.
            HomeBottomMenu(Modifier.align(Alignment.BottomCenter), "settings", onTab)
        }
    }
}
