/*
 * A Compose dialog that moves an unpaid dining bill from one table to a free table in the same
 * session's branch. On first composition it loads the tables through WebPosClient and lists only
 * those other than the source that pass canMoveToTarget. Picking a row sets the target and clears
 * the review flag, so the user must open the review step again before the confirm button enables.
 * A move already recorded in NativeTableMoveJournal for this bill switches the dialog to a pending
 * mode, where a retry button resends that recorded target instead of the normal confirm button.
 * The dialog's state lives in MutableState holders that are handed to the row content and to
 * runNativeTableMove, so code outside this body can write them.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zenlelix.pos.next.core.webpos.NativeTableMoveJournal
import com.zenlelix.pos.next.core.webpos.WebDiningBill
import com.zenlelix.pos.next.core.webpos.WebDiningTable
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * originalBill may be null; billReference then falls back to the source table's sessionId, but the
 * confirm button still stays disabled because it also needs a non-null, unpaid originalBill.
 */
@Composable
fun NativeTableMoveDialog(
    client: WebPosClient,
    session: WebPosSession,
    source: WebDiningTable,
    originalBill: WebDiningBill?,
    canMoveLocalDraft: Boolean,
    onDismiss: () -> Unit,
    onMoved: () -> Unit
) {
    // Coroutines launched from this scope are cancelled when the dialog leaves the composition.
    val scope = rememberCoroutineScope()
    // The journal is remembered against the application context, so one instance is reused across
    // recompositions while that context stays the same.
    val context = LocalContext.current.applicationContext
    val journal = remember(context) { NativeTableMoveJournal(context) }
    // For example, a bill with sessionId "b1" gives "b1". With no bill, or a bill without a
    // sessionId, the table's sessionId is used. If both are null, the pending lookup is skipped
    // and moving is blocked.
    val billReference = originalBill?.sessionId ?: source.sessionId
    // Journaled move of this bill that has not been confirmed yet
    val existingMoveState = remember(session.tenantId, session.branchId, session.deviceCode, source.id, billReference) {
        // No journal lookup happens without a bill reference, so existingMove starts as null.
        mutableStateOf(billReference?.let { journal.pending(session, source.id, it) })
    }
    var existingMove by existingMoveState
    // The list starts empty and is reset whenever the session or source table changes, until
    // refresh fills it.
    var tables by remember(session.id, source.id) { mutableStateOf(emptyList<WebDiningTable>()) }
    // Seeding the selection with the journaled target keeps a pending move's table checked when
    // the dialog reopens.
    val selectedState = remember(session.id, source.id, billReference) { mutableStateOf(existingMove?.targetId) }
    var selected by selectedState
    var loading by remember(session.id, source.id) { mutableStateOf(true) }
    val submittingState = remember(session.id, source.id) { mutableStateOf(false) }
    var submitting by submittingState
    // Pending is true only if the journal returned an entry when these keys were first remembered.
    val pendingState = remember(session.id, source.id, billReference) { mutableStateOf(existingMove != null) }
    var pending by pendingState
    val errorState = remember(session.id, source.id) { mutableStateOf<String?>(null) }
    var error by errorState
    val confirmingState = remember(session.id, source.id) { mutableStateOf(false) }
    var confirming by confirmingState
    // Replaces the whole list and lets failures propagate, so each caller handles its own errors.
    suspend fun refresh() {
        tables = client.diningTables(session).tables
    }
    LaunchedEffect(client, session.id, source.id) {
        // Cancellation is rethrown so that a restarted or disposed effect is not reported as a
        // load failure. Any other exception shows the connection message, and loading is cleared
        // in every case.
        try { refresh() } catch (exception: CancellationException) { throw exception } catch (exception: Exception) {
            error = "โหลดโต๊ะจากระบบหลักไม่ได้ กรุณาตรวจสอบการเชื่อมต่อ"
        } finally { loading = false }
    }
    // While a move is in flight, back press, outside clicks and the close button cannot dismiss
    // the dialog.
    Dialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !submitting, dismissOnClickOutside = !submitting)
    ) {
        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(24.dp), Color.White, shadowElevation = 14.dp) {
            Column(Modifier.fillMaxWidth().padding(17.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("ย้ายโต๊ะ", color = moveInk, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Text("จากโต๊ะ ${source.name} • ${session.branchName}", color = Color(0xFF7184A0), fontSize = 12.sp)
                HorizontalDivider(color = Color(0xFFE5EBF5))
                if (loading || submitting) LinearProgressIndicator(Modifier.fillMaxWidth())
                error?.let { Text(it, color = Color(0xFFB53D52), fontSize = 12.sp) }
                // This is only a warning; the confirm button separately checks canMoveLocalDraft.
                if (!canMoveLocalDraft) {
                    Text("มีรายการค้างส่งหรือสถานะไม่แน่นอนในมือถือ กรุณาบันทึกและตรวจบิลก่อนย้ายโต๊ะ", color = Color(0xFFAD4859), fontSize = 12.sp)
                }
                if (billReference == null || originalBill?.paid == true) Text("ต้องมีบิลโต๊ะที่ยังไม่ชำระก่อนจึงจะย้ายได้", color = Color(0xFFAD4859), fontSize = 12.sp)
                Text("เลือกโต๊ะปลายทางที่ว่าง", color = moveInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // For example, a table with status "available" and no sessionId is kept, while an
                // "occupied" table and the source table itself are dropped.
                val options = tables.filter { it.id != source.id && canMoveToTarget(it) }
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 310.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The row builder gets the filtered options and the shared selection, review,
                    // submitting and pending holders. Each item calls it with its LazyItemScope
                    // and index.
                    val row = NativeTableMoveDialogItemContent(options, selectedState, confirmingState, submittingState, pendingState)
                    // Rows are keyed by table id, and Compose requires those keys to be unique
                    // within the list.
                    items(options.size, key = NativeTableMoveKeyOf({ (it as WebDiningTable).id }, options), contentType = NativeTableMoveContentTypeOf(NativeTableMoveNoKey, options)) { index ->
                        row(this, index)
                    }
                }
                // Waiting for loading to end keeps the empty message from appearing before the
                // first fetch finishes.
                if (!loading && options.isEmpty()) Text("ไม่พบโต๊ะว่างในสาขานี้", color = Color(0xFF7184A0), fontSize = 12.sp)
                // The target is looked up only among the current free options, so a selected table
                // that is no longer free yields null and blocks the move.
                val target = options.firstOrNull { it.id == selected }
                // The summary and review button are hidden once the review is open, and the button
                // stays disabled while a move is pending or being sent.
                if (target != null && !confirming) {
                    Text(
                        "ย้ายบิลจาก ${source.code} ไป ${target.code} โดยใช้บิลเดิมและคงรายการอาหาร/การชำระไว้",
                        color = moveInk,
                        fontSize = 12.sp
                    )
                    // Within this dialog, this button is the only thing that sets confirming to
                    // true; picking a row sets it back to false.
                    OutlinedButton(
                        onClick = { confirming = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !submitting && !pending
                    ) { Text("ดูรายละเอียดก่อนยืนยันการย้าย") }
                }
                if (pending) {
                    Text(
                        "ส่งคำขอย้ายแล้วแต่ผลตอบกลับยังไม่แน่นอน ห้ามกดย้ายซ้ำ โปรดตรวจจาก POS หลัก",
                        color = Color(0xFFB53D52), fontSize = 12.sp
                    )
                    // The retry sends the journaled target again, marks the journal entry
                    // confirmed with its requestId, clears the recorded move and the selection,
                    // reloads the tables and then calls onMoved.
                    OutlinedButton(onClick = {
                        submitting = true
                        scope.launch {
                            // runCatching also catches cancellation, which is why onFailure
                            // rethrows it instead of showing it as an error.
                            runCatching {
                                val move = existingMove
                                // If no journaled move or bill reference is present, nothing is
                                // sent and only submitting is reset.
                                if (move != null && billReference != null) {
                                    client.moveOrderSession(session, billReference, move.targetId)
                                    journal.confirmed(session, source.id, billReference, move.requestId)
                                    existingMove = null
                                    selected = null
                                    refresh()
                                    onMoved()
                                }
                            }.onFailure { throwable ->
                                if (throwable is CancellationException) throw throwable
                                // The exception's own message is shown when it is non-blank;
                                // otherwise the fixed retry message is used.
                                error = throwable.localizedMessage?.takeIf(String::isNotBlank)
                                    ?: "ไม่สามารถดำเนินการบิลค้างเดิมได้ กรุณาลองใหม่"
                            }.also { submitting = false }
                        }
                    }, modifier = Modifier.fillMaxWidth(), enabled = !submitting) { Text("ตรวจสอบและดำเนินการบิลค้างเดิม") }
                } else {
                    // Enabling needs all of these: loading done, not submitting, review open, a
                    // free target, a clean local draft, and an unpaid bill with a reference.
                    // Picking another row turns the review off, which disables the button again.
                    Button(onClick = {
                        if (target != null && billReference != null) {
                            // The id is captured at click time, so the launched move uses this
                            // target even if the selection changes afterwards.
                            val targetId = target.id
                            submitting = true
                            // Clearing the error stops an earlier failure message from staying on
                            // screen during a new attempt.
                            error = null
                            scope.launch {
                                // The holders themselves are passed, not the delegated vars, so
                                // the move can update dialog state after this composition has
                                // finished.
                                runNativeTableMove(
                                    client, session, billReference, source, journal, targetId, onMoved, existingMoveState, pendingState, errorState,
                                    confirmingState, submittingState,
                                )
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !loading && !submitting && confirming && target != null && canMoveLocalDraft &&
                        originalBill != null && !originalBill.paid && billReference != null,
                    shape = RoundedCornerShape(13.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = moveBlue)
                    ) { Text("ยืนยันการย้ายบิลเดิม") }
                }
                // Disabled while submitting, matching the dialog's dismiss rules.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End), enabled = !submitting) { Text("ปิด") }
            }
        }
    }
}

private val moveBlue = Color(0xFF176DED); private val moveInk = Color(0xFF182C4E)
/**
 * The status check is an exact, case-sensitive match on "available". A table with that status that
 * still carries a sessionId is rejected.
 */
internal fun canMoveToTarget(table: WebDiningTable): Boolean = table.status == "available" && table.sessionId == null

/** Picks the table as the move's target, which asks for the review again. */
internal class TableMoveItemClick(
    private val table: WebDiningTable,
    private val targetState: MutableState<String?>,
    private val confirmedState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Choosing a new target always turns the review off, so the confirm button needs the review
     * step again for that table.
     */
    override fun invoke() {
        targetState.value = table.id
        confirmedState.value = false
    }
}

/** One free table of the move's list: its name, code, section and zone, and the choice. */
@Composable
internal fun TableMoveItemRow(
    selected: Boolean,
    savingState: MutableState<Boolean>,
    uncertainState: MutableState<Boolean>,
    targetState: MutableState<String?>,
    table: WebDiningTable,
    confirmedState: MutableState<Boolean>,
) {
    // The text column takes all remaining width through its weight, which keeps the radio button
    // at the end of the row.
    Row(Modifier.fillMaxWidth().padding(11.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("โต๊ะ ${table.name}", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold, color = moveInk)
            Text(
                buildString {
                    append(table.code)
                    if (table.section.isNotBlank()) append(" • ").append(table.section)
                    if (table.zoneName.isNotBlank()) append(" • ").append(table.zoneName)
                },
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF667789)
            )
        }
        // The radio cannot be changed while a move is being sent or its result is uncertain; the
        // caller decides whether it shows as selected.
        RadioButton(selected = selected, onClick = TableMoveItemClick(table, targetState, confirmedState), enabled = !savingState.value && !uncertainState.value)
    }
}

