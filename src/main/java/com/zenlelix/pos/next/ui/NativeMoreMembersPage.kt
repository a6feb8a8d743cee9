/*
 * Shows the store's members as a searchable table and edits them in a dialog. A LaunchedEffect
 * loads the list through client.members whenever the session, the applied search text or the
 * refresh counter changes. Typing only changes query until the search button copies it to
 * appliedQuery. Tapping a row, or the add button with a blank row, calls edit to copy that member
 * into the form fields. save sends them through client.saveMember and, on success, closes the
 * dialog and bumps refresh so the list reloads; the saving flag locks the dialog's fields and
 * buttons while a save runs.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebMemberRow
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/** Members of the store: search, add and edit name, contact, points and stamps. */
@Composable
fun NativeMoreMembersPage(client: WebPosClient, session: WebPosSession, onBack: () -> Unit, onTab: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // States keyed on session.id start over when the session changes; the unkeyed ones below
    // (refresh, error, notice and the form) keep their values.
    var query by remember(session.id) { mutableStateOf("") }
    var appliedQuery by remember(session.id) { mutableStateOf("") }
    // Only a change of value matters: incrementing it re-runs the load with the same query.
    var refresh by remember { mutableIntStateOf(0) }
    var members by remember(session.id) { mutableStateOf<List<WebMemberRow>>(emptyList()) }
    var loading by remember(session.id) { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf("") }
    // The member being edited; a row with a blank id is a new member.
    var editing by remember { mutableStateOf<WebMemberRow?>(null) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var points by remember { mutableStateOf("") }
    var stamps by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var formError by remember { mutableStateOf<String?>(null) }

    // Any key change cancels a running load and starts a new one. CancellationException is
    // rethrown so a cancelled load ends quietly instead of showing the network message.
    LaunchedEffect(client, session.id, appliedQuery, refresh) {
        loading = true
        try {
            // members is replaced only on success; after a failure the previous list stays under
            // the error text.
            members = client.members(session, appliedQuery)
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // API errors show their code in parentheses; any other exception gets the
            // check-your-network message.
            error = if (e is WebPosApiException) "โหลดสมาชิกไม่สำเร็จ (${e.code})" else "โหลดสมาชิกไม่สำเร็จ กรุณาตรวจสอบเครือข่าย"
        } finally {
            loading = false
        }
    }

    // Fills the form from a row and opens the dialog by setting editing. Counts become text, so 0
    // points shows as "0" in its field.
    fun edit(member: WebMemberRow) {
        editing = member
        name = member.name
        phone = member.phone
        email = member.email
        points = member.points.toString()
        stamps = member.stamps.toString()
        formError = null
    }

    fun save() {
        val member = editing ?: return
        // Guards against a second tap while a save is still running.
        if (saving) return
        if (name.isBlank()) {
            formError = "กรุณาระบุชื่อสมาชิก"
            return
        }
        saving = true
        formError = null
        scope.launch {
            try {
                // A blank id is sent as null, which marks the row as new. Empty count fields
                // become 0 through toIntOrNull. The field filters allow at most 7 digits, so the
                // largest value, 9,999,999, always fits in an Int.
                client.saveMember(session, member.id.ifBlank { null }, name.trim(), phone.trim(), email.trim(), points.toIntOrNull() ?: 0, stamps.toIntOrNull() ?: 0)
                // Closing the dialog, setting the notice and bumping refresh happen only after
                // saveMember returns. The refresh re-runs the load so the table shows the saved
                // row.
                editing = null
                notice = "บันทึกสมาชิกแล้ว"
                refresh += 1
            } catch (e: Exception) {
                // Only "member_phone_taken" gets its own message. Other API codes are shown raw,
                // and a non-API exception shows "network_error".
                formError = when ((e as? WebPosApiException)?.code) {
                    "member_phone_taken" -> "เบอร์โทรนี้มีสมาชิกใช้แล้ว"
                    else -> "บันทึกสมาชิกไม่สำเร็จ: ${(e as? WebPosApiException)?.code ?: "network_error"}"
                }
            } finally {
                // Runs on success and failure alike, so the dialog is unlocked either way.
                saving = false
            }
        }
    }

    Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
        Box(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 112.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onBack) { Text("‹ เพิ่มเติม") }
                    Column(Modifier.weight(1f)) {
                        Text(nativeUiText("more.members", "สมาชิก"), color = moreInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        Text(session.storeName, color = moreMuted, fontSize = 11.sp)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Text is capped at 80 characters and is searched only when the button copies
                    // it to appliedQuery.
                    OutlinedTextField(value = query, onValueChange = { query = it.take(80) }, modifier = Modifier.weight(1f), label = ComposableSingletonsNativeMoreScreenKt.`lambda-637307867`, singleLine = true)
                    // The text is trimmed before it is applied. Pressing again with the same text
                    // leaves appliedQuery unchanged, so no reload starts.
                    Button(onClick = { appliedQuery = query.trim() }, colors = ButtonDefaults.buttonColors(containerColor = moreBlue), content = ComposableSingletonsNativeMoreScreenKt.`lambda-1231351643`)
                }
                // A row with a blank id opens the dialog in add mode and makes save create a
                // member.
                Button(onClick = { edit(WebMemberRow("", "", "", "", 0, 0, "")) }, colors = ButtonDefaults.buttonColors(containerColor = moreBlue), content = ComposableSingletonsNativeMoreScreenKt.lambda936527730)
                if (notice.isNotBlank()) Text(notice, color = Color(0xFF178A50), fontSize = 12.sp)
                error?.let { message -> Text(message, color = Color(0xFFB33A49), fontSize = 12.sp) }
                // The table is hidden while loading, including each reload after a save or a
                // search.
                if (loading) {
                    LoadingBlock()
                } else {
                    // Each pair is a column title and its Float. The four Floats total 3.95, so the first column's
                    // 1.55 is about 39% of that.
                    TableHeader(listOf("สมาชิก" to 1.55f, "เบอร์โทร" to 1.10f, "คะแนน" to .70f, "แต้ม" to .60f))
                    // Also shown when the first load failed, since members is then still empty.
                    if (members.isEmpty()) EmptyBlock("ไม่พบสมาชิก")
                    members.forEach { member ->
                        Box(Modifier.fillMaxWidth().clickable { edit(member) }) {
                            TableRow(listOf(member.name to 1.55f, member.phone to 1.10f, member.points.toString() to .70f, member.stamps.toString() to .60f))
                        }
                    }
                }
            }
            HomeBottomMenu(Modifier.align(Alignment.BottomCenter), "history", onTab)
        }
    }

    // Tapping outside or pressing back is ignored while a save runs, so the form cannot close
    // mid-request.
    editing?.let { member ->
        AlertDialog(
            onDismissRequest = { if (!saving) editing = null },
            title = { Text(if (member.id.isBlank()) "เพิ่มสมาชิก" else member.name, fontWeight = FontWeight.ExtraBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = name, onValueChange = { name = it.take(120) }, modifier = Modifier.fillMaxWidth(), enabled = !saving, label = { Text("ชื่อสมาชิก") }, singleLine = true)
                    // Keeps digits only, and at most 20 of them; a pasted "081-234-5678" becomes
                    // "0812345678".
                    OutlinedTextField(value = phone, onValueChange = { phone = it.filter(Char::isDigit).take(20) }, modifier = Modifier.fillMaxWidth(), enabled = !saving, label = { Text("เบอร์โทร") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    OutlinedTextField(value = email, onValueChange = { email = it.take(120) }, modifier = Modifier.fillMaxWidth(), enabled = !saving, label = { Text("อีเมล") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Digits only, at most 7, so toIntOrNull in save parses any non-empty
                        // entry.
                        OutlinedTextField(value = points, onValueChange = { points = it.filter(Char::isDigit).take(7) }, modifier = Modifier.weight(1f), enabled = !saving, label = { Text("คะแนน") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                        OutlinedTextField(value = stamps, onValueChange = { stamps = it.filter(Char::isDigit).take(7) }, modifier = Modifier.weight(1f), enabled = !saving, label = { Text("แต้ม") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    }
                    formError?.let { Text(it, color = Color(0xFFB33A49), fontSize = 12.sp) }
                }
            },
            confirmButton = {
                Button(onClick = { save() }, enabled = !saving, colors = ButtonDefaults.buttonColors(containerColor = moreBlue)) {
                    // The spinner replaces the label while saving; the button is also disabled
                    // meanwhile.
                    if (saving) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp) else Text("บันทึก")
                }
            },
            dismissButton = { TextButton(onClick = { editing = null }, enabled = !saving) { Text("ยกเลิก") } },
        )
    }
}
