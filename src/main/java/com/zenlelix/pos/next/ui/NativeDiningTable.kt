/*
 * Draws the dining-table floor for a web POS session: zone chips, a two-column grid of tables, and
 * a manage dialog that cancels an unpaid bill after PIN approval. Floor data is polled every 8
 * seconds through refreshDiningFloor, which also prunes the set of tables whose open request ended
 * with an unknown result. A DiningMutationJournal holds cancel requests whose outcome is unknown,
 * and while one exists the dialog offers only a status check instead of a new cancel. Screen state
 * lives in MutableState holders keyed on session.id, and the holders themselves go to
 * DiningTableItemContent and CancelDiningBillAction so those can write results back. The working
 * flag blocks back navigation, the bottom menu, polling and dialog actions while a request runs.
 */
package com.zenlelix.pos.next.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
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
import com.zenlelix.pos.next.core.webpos.DiningMutationJournal
import com.zenlelix.pos.next.core.webpos.WebDiningBill
import com.zenlelix.pos.next.core.webpos.WebDiningTable
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebTableFloor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Internal so other screen files can share the ink colour; diningBlue below stays private to this
 * file.
 */
internal val diningInk = Color(0xFF172B4E)
private val diningBlue = Color(0xFF176DED)

/**
 * Maps a server status string to a display label and colour. Only the five listed strings have
 * their own entry; anything else, such as an unknown or blank status, falls to the grey else
 * label.
 */
internal fun diningStatus(status: String): Pair<String, Color> = when (status) {
    "available" -> "ว่าง" to Color(0xFF189A64)
    "reserved" -> "จองแล้ว" to Color(0xFF8C58B7)
    "pending_payment" -> "รอชำระ" to Color(0xFFBB5A25)
    "occupied" -> "มีลูกค้า" to Color(0xFFDD8433)
    "ordering" -> "กำลังสั่ง" to Color(0xFF2567DE)
    else -> "ไม่พร้อม" to Color(0xFF8B96A6)
}

/**
 * onSelectMode defaults to onBack, so without its own handler the mode button leaves the screen.
 * canManageTable defaults to allowing every table, which removes that condition from the cancel
 * check.
 */
@Composable
fun NativeDiningTableScreen(
    client: WebPosClient,
    session: WebPosSession,
    onBack: () -> Unit,
    onSelectMode: () -> Unit = onBack,
    onMainMenu: (String) -> Unit = {},
    onEnterTable: (WebDiningTable) -> Unit = {},
    canManageTable: (String) -> Boolean = { true },
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on the application context, so recompositions reuse one journal instead of building a
    // new one each time.
    val journal = remember(context.applicationContext) {
        DiningMutationJournal(context.applicationContext)
    }
    // Every holder is keyed on session.id, so a new session resets the floor, filter, dialogs and
    // flags. The holder objects, not only the delegated vars, are passed to helpers so they can
    // set values.
    val floorState = remember(session.id) { mutableStateOf<WebTableFloor?>(null) }
    var floor by floorState
    // Null means no zone filter, and the "all zones" chip shows as selected.
    var selectedZone by remember(session.id) { mutableStateOf<String?>(null) }
    // Starts true so the first composition shows the spinner until the first fetch finishes.
    val loadingState = remember(session.id) { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember(session.id) { mutableStateOf<String?>(null) }
    var error by errorState
    val workingState = remember(session.id) { mutableStateOf(false) }
    var working by workingState
    // A non-null table opens the manage dialog for that table.
    val managingState = remember(session.id) { mutableStateOf<WebDiningTable?>(null) }
    var managing by managingState
    val billState = remember(session.id) { mutableStateOf<WebDiningBill?>(null) }
    var bill by billState
    val infoState = remember(session.id) { mutableStateOf<String?>(null) }
    var info by infoState
    val loadingBillState = remember(session.id) { mutableStateOf(false) }
    var loadingBill by loadingBillState
    // While true, the manage dialog is hidden and the PIN dialog is shown instead.
    val showPinState = remember(session.id) { mutableStateOf(false) }
    var showPin by showPinState
    // Tables whose open request ended without a known result; cleared once the server shows them taken.
    val uncertainOpensState = remember(session.id) { mutableStateOf<Set<String>>(emptySet()) }

    // Binds all the holders once, so polling, the refresh icon and retry each call refresh() with
    // no arguments.
    suspend fun refresh() = refreshDiningFloor(client, session, floorState, uncertainOpensState, errorState, loadingState)

    // Restarts when client or session changes and stops when the screen leaves composition.
    // working and managing are state reads, so each pass sees their current values. A pass skips
    // the fetch while a request runs or a dialog is open, but still waits 8 seconds.
    LaunchedEffect(client, session.id) {
        while (true) {
            if (!working && managing == null) refresh()
            delay(8_000)
        }
    }

    // Back does nothing while working. With the manage dialog open, back only closes the dialog
    // and stays on the screen.
    BackHandler(enabled = !working) {
        if (managing == null) onBack() else managing = null
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color(0xFFF5F9FF),
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The 104dp bottom padding keeps the list clear of HomeBottomMenu, which is drawn over
            // the bottom of the Box.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 104.dp),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp, bottom = 18.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "‹ กลับ",
                        modifier = Modifier.clickable(enabled = !working, onClick = onBack),
                        color = diningBlue,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "โหมดนั่งโต๊ะ",
                            color = diningInk,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        Text(
                            text = session.branchName,
                            color = Color(0xFF72829A),
                            fontSize = 12.sp,
                        )
                    }
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        modifier = Modifier.padding(end = 10.dp),
                    ) {
                        Surface(
                            modifier = Modifier
                                .size(42.dp)
                                .clickable(
                                    enabled = !working,
                                    onClickLabel = "เลือกโหมด",
                                    onClick = onSelectMode,
                                ),
                            shape = CircleShape,
                            color = Color.White,
                            shadowElevation = 2.dp,
                        ) {
                            SelectModeIcon()
                        }
                        Text(
                            text = "เลือกโหมด",
                            color = Color(0xFF667894),
                            fontSize = 9.sp,
                        )
                    }
                    // Sets loading before fetching. The full-screen spinner shows only while floor
                    // is still null; an already loaded list stays visible during the refresh.
                    Text(
                        text = "↻",
                        modifier = Modifier.clickable {
                            scope.launch {
                                loading = true
                                refresh()
                            }
                        },
                        color = diningBlue,
                        fontSize = 29.sp,
                    )
                }

                // Empty until the first load succeeds, so only the "all zones" chip is shown then.
                val zones = floor?.zones.orEmpty()
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The fixed first chip clears the zone filter.
                    item {
                        DiningZone(
                            text = "ทุกโซน",
                            selected = selectedZone == null,
                            onClick = { selectedZone = null },
                        )
                    }
                    items(zones.size) { index ->
                        DiningZone(
                            text = zones[index].name,
                            selected = selectedZone == zones[index].id,
                            onClick = { selectedZone = zones[index].id },
                        )
                    }
                }
                Spacer(modifier = Modifier.height(18.dp))

                // Shown only once a floor is loaded, so a failed poll keeps the old tables with a
                // message above them. With no floor, the error appears in the empty-state column
                // instead.
                error?.takeIf { floor != null }?.let { message ->
                    Text(
                        text = message,
                        modifier = Modifier.padding(bottom = 10.dp),
                        color = Color(0xFFA83F4A),
                        fontSize = 12.sp,
                    )
                }

                // Example: with selectedZone "z1", only tables whose zoneId is "z1" remain; null
                // keeps every table. The header count shows the filtered size.
                val currentTables = floor?.tables.orEmpty()
                val tables = currentTables.filter { table ->
                    selectedZone == null || table.zoneId == selectedZone
                }
                Text(
                    text = "รายการโต๊ะ ${tables.size}",
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = diningInk,
                    fontWeight = FontWeight.Bold,
                )

                // Branch order matters. The spinner is shown only for a first load, a failed load
                // with no data gets a retry button, and a loaded floor with no tables in the
                // chosen zone gets a message. The grid comes last.
                when {
                    loading && floor == null -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = diningBlue) }

                    floor == null -> Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = error ?: "ยังไม่มีข้อมูลโต๊ะ",
                            color = Color(0xFFA83F4A),
                        )
                        // Retry does not set loading, so this column stays on screen while the
                        // fetch runs.
                        OutlinedButton(onClick = { scope.launch { refresh() } }) {
                            RetryLabel()
                        }
                    }

                    tables.isEmpty() -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("ไม่มีโต๊ะในโซนนี้ กรุณาตั้งค่าใน ZenleLix Web")
                    }

                    else -> LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(bottom = 18.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Built inside the grid content, from the filtered list and the state
                        // holders, and then called for each index with the grid item scope.
                        val content = DiningTableItemContent(
                            tables, managingState, billState, infoState, loadingBillState, scope, client, session,
                            onEnterTable, uncertainOpensState, errorState, workingState,
                        )
                        // Keyed by table id so each item's state follows its table when a refresh
                        // or filter change moves it. Lazy grids reject duplicate keys, so ids must
                        // be unique in the list.
                        items(count = tables.size, key = { tables[it].id }) { index -> content(this, index) }
                    }
                }
            }

            // Tab taps are ignored while a request runs.
            HomeBottomMenu(
                modifier = Modifier.align(Alignment.BottomCenter),
                active = "sale",
                onTab = { tab -> if (!working) onMainMenu(tab) },
            )
        }
    }

    // pending is read from the journal on every recomposition, so the dialog switches between its
    // cancel and status-check modes as the journal changes.
    managing?.let { table ->
        val selectedBill = bill
        val pending = journal.pending(session, table.id)
        // Cancel needs a loaded bill that is editable and unpaid, and the right permission:
        // canSell when the bill has an order, canManageTables when it has none. Nothing may be
        // loading or running, the caller must allow the table, and there must be no unresolved
        // cancel. Example: a bill with a null orderId on an account without canManageTables stays
        // disabled, and the warning text explains why.
        val allowCancel = selectedBill != null &&
            selectedBill.editable &&
            !selectedBill.paid &&
            (if (selectedBill.orderId != null) session.canSell else session.canManageTables) &&
            !loadingBill &&
            !working &&
            canManageTable(table.id) &&
            pending == null
        // Hidden while the PIN dialog shows; managing stays set so onApprove can still read the
        // table.
        if (!showPin) {
            AlertDialog(
                onDismissRequest = { if (!working) managing = null },
                confirmButton = {
                    if (pending != null) {
                        // With a journal entry present, the only action re-reads the floor and
                        // never sends the cancel again.
                        Button(
                            onClick = {
                                working = true
                                scope.launch {
                                    try {
                                        val fresh = client.diningTables(session)
                                        floor = fresh
                                        val current = fresh.tables.firstOrNull { it.id == table.id }
                                        // A missing table, or one with no session, means the
                                        // earlier cancel took effect, so the journal entry is
                                        // dropped. So does a session other than the cancelled
                                        // bill's: the table was reopened after the cancel.
                                        // Otherwise the entry is kept.
                                        if (current == null || current.sessionId == null || (pending.billSessionId != null && current.sessionId != pending.billSessionId)) {
                                            // The journal entry is cleared by its requestId and
                                            // the dialog closes, which lets polling resume.
                                            journal.confirmed(session, table.id, pending.requestId)
                                            managing = null
                                        } else {
                                            // The entry stays, so the status check remains the
                                            // only action.
                                            info = "ยังยืนยันไม่ได้ ระบบไม่ส่งคำสั่งซ้ำ กรุณาลองภายหลัง"
                                        }
                                    } catch (caughtError: CancellationException) {
                                        throw caughtError
                                    } catch (caughtError: Exception) {
                                        info = caughtError.message ?: "ยืนยันสถานะไม่สำเร็จ"
                                    } finally {
                                        working = false
                                    }
                                }
                            },
                            enabled = !working,
                        ) { PendingConfirmLabel() }
                    } else {
                        // Clears any earlier message first, because info is also the PIN dialog's
                        // error text.
                        Button(
                            onClick = { info = null; showPin = true },
                            enabled = allowCancel,
                        ) { CancelBillWithPinLabel() }
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { managing = null },
                        enabled = !working,
                    ) { BackLabel() }
                },
                title = {
                    Text(
                        "จัดการโต๊ะ ${table.name} (${table.code})",
                        color = diningInk,
                        fontWeight = FontWeight.ExtraBold,
                    )
                },
                text = {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(9.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Shown while the bill loads; allowCancel is false during that time.
                        if (loadingBill) {
                            CircularProgressIndicator(color = diningBlue)
                        }
                        Text(
                            text = "ยกเลิกบิลที่ยังไม่ได้รับชำระ แล้วคืนโต๊ะเป็นสถานะว่าง โดยต้องได้รับอนุมัติ PIN ตาม ZenleLix หลัก",
                            color = Color(0xFF667891),
                            fontSize = 12.sp,
                        )
                        // Each warning below matches one failing cancel condition, so the user
                        // sees why the button is disabled.
                        if (selectedBill?.paid == true) {
                            Text(
                                text = "โต๊ะนี้ชำระเงินแล้ว ไม่อนุญาตให้ยกเลิกบิลซ้ำ",
                                color = Color(0xFFB33D4D),
                                fontSize = 12.sp,
                            )
                        }
                        if (!canManageTable(table.id)) {
                            Text(
                                text = "ยังมีรายการในมือถือที่ไม่ได้ส่งหรือสถานะไม่แน่นอน โปรดตรวจสอบรายการเดิมก่อน",
                                color = Color(0xFFB33D4D),
                                fontSize = 12.sp,
                            )
                        }
                        if (selectedBill != null && !session.canSell && selectedBill.orderId != null) {
                            Text(
                                text = "บัญชีไม่มีสิทธิ์ทำรายการขาย/ยกเลิกบิล",
                                color = Color(0xFFB33D4D),
                                fontSize = 12.sp,
                            )
                        }
                        if (selectedBill != null && selectedBill.orderId == null && !session.canManageTables) {
                            Text(
                                text = "บัญชีไม่มีสิทธิ์จัดการโต๊ะว่าง",
                                color = Color(0xFFB33D4D),
                                fontSize = 12.sp,
                            )
                        }
                        if (pending != null) {
                            Text(
                                text = "มีคำขอยกเลิกที่ไม่แน่นอน ห้ามส่งซ้ำ ตรวจสถานะโต๊ะเดิมก่อน",
                                color = Color(0xFFB33D4D),
                                fontSize = 12.sp,
                            )
                        }
                        // Shows the result of the last status check or cancel attempt.
                        info?.let { Text(it, color = Color(0xFFB33D4D), fontSize = 12.sp) }
                    }
                },
            )
        }
    }

    // The PIN dialog reuses working as its busy flag and info as its error text.
    if (showPin) {
        NativeCancelBillPinDialog(
            title = "ยืนยัน PIN เพื่อยกเลิกบิล",
            busy = working,
            error = info,
            onDismiss = {
                if (!working) {
                    showPin = false
                    info = null
                }
            },
            onApprove = { pin ->
                val table = managing
                val activeBill = bill
                if (table != null &&
                    activeBill != null &&
                    !working &&
                    journal.pending(session, table.id) == null
                ) {
                    // Set before the coroutine starts, so a quick second tap is rejected by the
                    // check above.
                    working = true
                    info = null
                    scope.launch {
                        // The action receives the state holders, so its run can write the outcome
                        // back to the screen.
                        CancelDiningBillAction(
                            client, session, activeBill, pin, journal, table, showPinState, managingState, infoState,
                            floorState, uncertainOpensState, errorState, loadingState, workingState,
                        ).run()
                    }
                }
            },
        )
    }
}

/**
 * A zone chip: 50 percent corners give a pill shape, and the selected chip has a blue fill with
 * white text.
 */
@Composable
private fun DiningZone(text: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(50),
        color = if (selected) diningBlue else Color.White,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 17.dp, vertical = 11.dp),
            color = if (selected) Color.White else Color(0xFF566B87),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** One table's card: its status in its colour, name and code, zone, and the open bill with what went to the kitchen. */
@Composable
internal fun TableCardContent(statusColor: Color, table: WebDiningTable, statusLabel: String) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = statusLabel,
            color = statusColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "${table.name} (${table.code})",
            color = diningInk,
            fontWeight = FontWeight.ExtraBold,
        )
        // Blank parts are dropped before joining. Example: zone "Main" and a blank section give
        // "Main"; both blank give an empty line.
        Text(listOf(table.zoneName, table.section).filter(String::isNotBlank).joinToString(" • "), color = Color(0xFF72829A), fontSize = 11.sp)
        // The bill line appears only when the table has a billNo.
        table.billNo?.let { Text("บิล $it · ${table.activeOrders} รายการที่ส่งครัว", color = Color(0xFF72829A), fontSize = 11.sp) }
    }
}

/**
 * Each label helper below calls one member of tableLabels. The RowScope helpers pass their
 * receiver on, so they can fill a button's content slot.
 */
private val tableLabels = `ComposableSingletons$NativeDiningTableScreenKt`

@Composable
private fun SelectModeIcon() = tableLabels.`lambda$_927953845`()

@Composable
private fun RowScope.RetryLabel() = tableLabels.`lambda$694232258`(this)

@Composable
private fun RowScope.PendingConfirmLabel() = tableLabels.`lambda$1108882292`(this)

@Composable
private fun RowScope.CancelBillWithPinLabel() = tableLabels.`lambda$_562306293`(this)

@Composable
private fun RowScope.BackLabel() = tableLabels.`lambda$2146361984`(this)

/** Loads the branch's floor into [floor], releasing the uncertain tables it shows taken. */
internal suspend fun refreshDiningFloor(
    client: WebPosClient,
    session: WebPosSession,
    floor: MutableState<WebTableFloor?>,
    uncertainOpens: MutableState<Set<String>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // The uncertain set is pruned before floor is assigned. A table leaves it once the fresh floor
    // lists it with a session or any status other than "available". Tables missing from the floor
    // stay in the set. Example: {"t1","t2"} with t1 occupied and t2 available with no session
    // becomes {"t2"}.
    try {
        floor.value = client.diningTables(session).also { fresh ->
            uncertainOpens.value = uncertainOpens.value.filterNot { tableId ->
                fresh.tables.any { it.id == tableId && (it.sessionId != null || it.status != "available") }
            }.toSet()
        }
        // Cleared only on success; on failure floor keeps its earlier value.
        error.value = null
    } catch (caughtError: CancellationException) {
        // Clears loading before rethrowing. The finally block also runs, so loading ends up false
        // either way.
        loading.value = false
        throw caughtError
    } catch (caughtError: Exception) {
        // A WebPosApiException with status 403 gets the permission or feature message; any other
        // failure gets the connection message.
        error.value = if (caughtError is WebPosApiException && caughtError.status == 403) {
            "ไม่มีสิทธิ์ดูโต๊ะ หรือแพ็กเกจนี้ยังไม่ได้เปิดฟีเจอร์โต๊ะ"
        } else {
            "โหลดโต๊ะไม่ได้ กรุณาตรวจสอบการเชื่อมต่อ"
        }
    } finally {
        // Runs on every path, so the spinner never stays on after a fetch ends.
        loading.value = false
    }
}
