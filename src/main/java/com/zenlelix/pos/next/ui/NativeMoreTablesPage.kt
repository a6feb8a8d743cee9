/*
 * Shows the branch's dining tables and, for accounts whose session allows table management, a
 * dialog that adds one table or a numbered run of them. Every piece of state is remembered under
 * session.id, so a different session starts with an empty list, a fresh form and no messages. A
 * LaunchedEffect keyed on the client, the session and refreshKey loads the floor through
 * client.diningTables, and each refresh tap starts a new load. openForm seeds the fields and sets
 * createMode, which opens the dialog. The dialog then passes the shared sending, error, success,
 * createMode and refreshKey holders to submitNewDiningTables, launched in the composition's scope.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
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
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebTableFloor
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Page palette: ink for the title, muted grey for the branch and count line, blue for the primary
 * buttons.
 */
private val moreTablesInk = Color(0xFF172B4E)
private val moreTablesMuted = Color(0xFF71849B)
private val moreTablesBlue = Color(0xFF176DED)

/**
 * More page "tables": the branch's tables with their zone, seats and status, and for accounts
 * that may manage tables a form that adds one table or several numbered ones.
 */
@Composable
fun NativeMoreTablesPage(client: WebPosClient, session: WebPosSession, onBack: () -> Unit, onTab: (String) -> Unit) {
    // Tied to this composition, so leaving the page cancels a create request that is still
    // running.
    val scope = rememberCoroutineScope()
    // Stays null until the first successful load, and that null is what keeps the loading
    // placeholder up instead of the list.
    var floor by remember(session.id) { mutableStateOf<WebTableFloor?>(null) }
    // Starts true so the first frame shows the placeholder; it also disables the refresh button
    // while any load runs.
    var loading by remember(session.id) { mutableStateOf(true) }
    // Bumped by the refresh button and by a successful create; the list reloads on each change.
    val refreshKey = remember(session.id) { mutableIntStateOf(0) }
    // null while the form is closed, "single" or "multiple" while it is open.
    val createMode = remember(session.id) { mutableStateOf<String?>(null) }
    // True from the add tap until the submit helper resets it; while set, the fields, both dismiss
    // paths and the confirm button are locked.
    val sending = remember(session.id) { mutableStateOf(false) }
    // One message slot for both load and create failures; the page shows it only while the form is
    // closed, and the dialog shows it while open.
    val error = remember(session.id) { mutableStateOf<String?>(null) }
    // Set by the submit helper; stays visible above the list until openForm clears it.
    val success = remember(session.id) { mutableStateOf<String?>(null) }
    var zoneName by remember(session.id) { mutableStateOf("") }
    var tableName by remember(session.id) { mutableStateOf("") }
    // Seat count defaults to 4; openForm puts the same default back each time the form opens.
    var capacity by remember(session.id) { mutableStateOf("4") }
    var count by remember(session.id) { mutableStateOf("1") }

    // A change of any key cancels the running load and starts another; the CancellationException
    // is rethrown so a cancelled load writes no error.
    LaunchedEffect(client, session.id, refreshKey.intValue) {
        loading = true
        try {
            // A successful load wipes whatever message is in error, including one left by an
            // earlier failed create.
            floor = client.diningTables(session)
            error.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The last loaded list stays on screen under the error.
            error.value = if (e is WebPosApiException && e.status == 403) {
                "ไม่มีสิทธิ์ดูโต๊ะ หรือแพ็กเกจนี้ยังไม่ได้เปิดฟีเจอร์โต๊ะ"
            } else {
                "โหลดโต๊ะไม่ได้ กรุณาตรวจสอบการเชื่อมต่อ"
            }
        } finally {
            // Also runs when the load is cancelled; the next effect run sets loading back to true
            // before it fetches.
            loading = false
        }
    }

    // Resets the form for a new entry. The zone defaults to the first loaded zone's name, or empty
    // when no floor or no zone is loaded. Single mode pins the count at 1, while multiple mode
    // leaves it empty so a number must be typed before the form validates.
    fun openForm(mode: String) {
        zoneName = floor?.zones?.firstOrNull()?.name.orEmpty()
        tableName = ""
        capacity = "4"
        count = if (mode == "single") "1" else ""
        // Clearing error here also hides any load error that was showing on the page.
        error.value = null
        success.value = null
        createMode.value = mode
    }

    // Read once per composition so the title, the name label and the count field all agree on the
    // same mode.
    val mode = createMode.value
    if (mode != null) {
        // toIntOrNull gives null for empty text. For example, capacity "0" parses to 0 and fails
        // seats >= 1, and count "51" fails the 1..50 range even though the field allows two
        // digits.
        val seats = capacity.toIntOrNull()
        val tables = count.toIntOrNull()
        // Both names are checked untrimmed here; the values are trimmed only when they are
        // submitted.
        val valid = zoneName.isNotBlank() && tableName.isNotBlank() && seats != null && seats >= 1 && tables != null && tables in 1..50
        // Back and outside taps close the form only when no request is in flight.
        AlertDialog(
            onDismissRequest = { if (!sending.value) createMode.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        sending.value = true
                        error.value = null
                        success.value = null
                        scope.launch {
                            // seats and tables are non-null at this point because the button is
                            // enabled only while valid holds, and valid requires both.
                            submitNewDiningTables(client, session, zoneName.trim(), tableName.trim(), seats!!, tables!!, sending, error, success, createMode, refreshKey)
                        }
                    },
                    enabled = valid && !sending.value,
                    colors = ButtonDefaults.buttonColors(containerColor = moreTablesBlue),
                ) { Text(if (sending.value) "กำลังเพิ่มโต๊ะ..." else "เพิ่มโต๊ะ") }
            },
            dismissButton = { TextButton(onClick = { createMode.value = null }, enabled = !sending.value, content = ComposableSingletonsNativeMoreScreenKt.lambda2133637593) },
            title = { Text(if (mode == "single") "เพิ่มโต๊ะทีละรายการ" else "เพิ่มโต๊ะหลายรายการ", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Typing is capped at 60 characters.
                    OutlinedTextField(
                        value = zoneName,
                        onValueChange = { zoneName = it.take(60) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !sending.value,
                        label = ComposableSingletonsNativeMoreScreenKt.lambda__1445187089,
                        supportingText = ComposableSingletonsNativeMoreScreenKt.lambda__501570628,
                        singleLine = true,
                    )
                    // In multiple mode this text is a prefix. The hint shows it followed by 1 and
                    // 2, or A1 and A2 while the field is blank.
                    OutlinedTextField(
                        value = tableName,
                        onValueChange = { tableName = it.take(40) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !sending.value,
                        label = { Text(if (mode == "single") "ชื่อโต๊ะ" else "ชื่อนำหน้าโต๊ะ") },
                        supportingText = if (mode == "single") null else ({ Text("โต๊ะจะได้เลขต่อท้าย เช่น ${tableName.ifBlank { "A" }}1, ${tableName.ifBlank { "A" }}2") }),
                        singleLine = true,
                    )
                    // Digits only, at most three, so the largest capacity that can be typed is
                    // 999.
                    OutlinedTextField(
                        value = capacity,
                        onValueChange = { capacity = it.filter(Char::isDigit).take(3) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !sending.value,
                        label = ComposableSingletonsNativeMoreScreenKt.lambda416499431,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    // The count field exists only in multiple mode. Two digits allow up to 99 to
                    // be typed, but validation accepts only 1 to 50.
                    if (mode == "multiple") {
                        OutlinedTextField(
                            value = count,
                            onValueChange = { count = it.filter(Char::isDigit).take(2) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !sending.value,
                            label = ComposableSingletonsNativeMoreScreenKt.`lambda-1980829558`,
                            supportingText = ComposableSingletonsNativeMoreScreenKt.lambda985089559,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                    }
                    // Create failures reported by the submit helper show here, inside the open
                    // form.
                    error.value?.let { Text(it, color = Color(0xFFB33A49), fontSize = 12.sp) }
                }
            },
        )
    }

    Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
        Box(Modifier.fillMaxSize()) {
            // Empty until the first load, so the header count reads 0 and the list area shows the
            // empty item.
            val tables = floor?.tables.orEmpty()
            // Zones keyed by id for each row's lookup; associateBy keeps the last zone when two
            // share an id.
            val zoneById = floor?.zones.orEmpty().associateBy { it.id }
            // The 112dp bottom padding lets the last row scroll clear of the bottom menu, which is
            // drawn over the list in the same Box.
            LazyColumn(
                Modifier.fillMaxSize().statusBarsPadding(),
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 112.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = onBack, content = moreTablesBackText)
                        Column(Modifier.weight(1f)) {
                            Text(nativeUiText("more.tables", "จัดการโต๊ะ"), color = moreTablesInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                            Text("${session.branchName} · ${tables.size} โต๊ะ", color = moreTablesMuted, fontSize = 11.sp)
                        }
                        // Bumping refreshKey restarts the load effect; the button stays disabled
                        // until the current load finishes.
                        OutlinedButton(onClick = { refreshKey.intValue += 1 }, enabled = !loading, content = ComposableSingletonsNativeMoreScreenKt.`lambda-2065479686`)
                    }
                }
                // Only sessions with canManageTables get the add buttons; other sessions get a
                // single notice item instead.
                if (session.canManageTables) {
                    item {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(
                                onClick = { openForm("single") },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = moreTablesBlue),
                                content = ComposableSingletonsNativeMoreScreenKt.lambda1191235884,
                            )
                            OutlinedButton(onClick = { openForm("multiple") }, modifier = Modifier.weight(1f), content = ComposableSingletonsNativeMoreScreenKt.lambda985762922)
                        }
                    }
                } else {
                    item(content = ComposableSingletonsNativeMoreScreenKt.`lambda-2015464489`)
                }
                // The success message stays in place until openForm clears it.
                success.value?.let { text -> item { Text(text, color = Color(0xFF178A50), fontSize = 12.sp) } }
                // A create error is shown in the open form; only load errors reach the page.
                if (createMode.value == null) error.value?.let { text -> item { Text(text, color = Color(0xFFB33A49), fontSize = 12.sp) } }
                // The placeholder appears only while nothing has ever loaded; later reloads keep
                // the previous list on screen during the fetch.
                if (loading && floor == null) {
                    item(content = ComposableSingletonsNativeMoreScreenKt.`lambda-845845399`)
                } else {
                    item(content = ComposableSingletonsNativeMoreScreenKt.lambda210737536)
                    if (tables.isEmpty()) {
                        item(content = ComposableSingletonsNativeMoreScreenKt.lambda1632836165)
                    } else {
                        // One lazy item per table, indexed into the current list, with the zone
                        // map passed along for each row.
                        items(tables.size, contentType = TableContentTypeAt(MoreTablesNullContentType, tables)) { index -> MoreTablesRowContent(tables, zoneById, index) }
                    }
                }
            }
            // Drawn after the list in the Box, so it sits on top of the list along the bottom
            // edge.
            HomeBottomMenu(Modifier.align(Alignment.BottomCenter), "history", onTab)
        }
    }
}

/**
 * Back-button content kept as a top-level value, so every recomposition reuses the same lambda
 * instance.
 */
private val moreTablesBackText: @Composable RowScope.() -> Unit = {
    Text("\u2039 \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e40\u0e15\u0e34\u0e21")
}
