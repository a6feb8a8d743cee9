package com.zenlelix.pos.next.ui

import android.app.DatePickerDialog
import android.widget.DatePicker
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.SalesDeleteJournal
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebReceiptHistory
import com.zenlelix.pos.next.core.webpos.WebReceiptHistoryRecord
import com.zenlelix.pos.next.printing.DemoReceiptPrinter
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal val salesBlue = Color(0xFF176DED)
private val salesInk = Color(0xFF172C50)
private val salesMuted = Color(0xFF70839C)
/**
 * Dates are bucketed in Bangkok time whatever the device time zone, so days match the branch's
 * local calendar.
 */
internal val bangkok: ZoneId = ZoneId.of("Asia/Bangkok")
/**
 * A fixed locale keeps the date text independent of the device language.
 */
internal val receiptDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yy HH:mm", Locale.US)

/**
 * Builds an inclusive date range from the mode. For example, an anchor in February of a leap year
 * gives "month" as day 1 to day 29. "year" spans 365 or 366 days. Any other mode uses the custom
 * bounds as given.
 */
fun nativeSalesWindow(mode: String, anchor: LocalDate, customFrom: LocalDate, customTo: LocalDate): NativeSalesWindow = when (mode) {
    "day" -> NativeSalesWindow(anchor, anchor)
    "month" -> NativeSalesWindow(anchor.withDayOfMonth(1), anchor.withDayOfMonth(anchor.lengthOfMonth()))
    "year" -> NativeSalesWindow(anchor.withDayOfYear(1), anchor.withDayOfYear(anchor.lengthOfYear()))
    else -> NativeSalesWindow(customFrom, customTo)
}

@Composable
fun NativeSalesListScreen(
    client: WebPosClient,
    session: WebPosSession,
    onTab: (String) -> Unit,
    onBack: (() -> Unit)? = null,
    selectedBottomTab: String = "report",
) {
    val context = LocalContext.current
    val canModifyBills = nativeCanModifyBills(session.role)
    // The application context is used so the journal does not hold on to the activity.
    val journal = remember(context.applicationContext) { SalesDeleteJournal(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // Remembered once, so the screen keeps the same "today" even if it stays open past midnight.
    val today = remember { LocalDate.now(bangkok) }
    var mode by remember { mutableStateOf("day") }
    var anchor by remember { mutableStateOf(today) }
    // The default custom range is 30 days inclusive: today minus 29 through today.
    var customFrom by remember { mutableStateOf(today.minusDays(29)) }
    var customTo by remember { mutableStateOf(today) }
    var showCustomRange by remember { mutableStateOf(false) }
    var draftFrom by remember { mutableStateOf(customFrom) }
    var draftTo by remember { mutableStateOf(customTo) }
    var page by remember { mutableIntStateOf(1) }
    var refreshTick by remember { mutableIntStateOf(0) }
    var history by remember { mutableStateOf<WebReceiptHistory?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var visibleDeleteId by remember { mutableStateOf<String?>(null) }
    var deleteRecord by remember { mutableStateOf<WebReceiptHistoryRecord?>(null) }
    var deleting by remember { mutableStateOf(false) }
    var pinError by remember { mutableStateOf<String?>(null) }
    // Keyed on the session id, so switching to another session rereads that session's pending
    // voids instead of keeping the old set.
    var pendingJournal by remember(session.id) { mutableStateOf(journal.pending(session)) }
    var receiptRecord by remember { mutableStateOf<WebReceiptHistoryRecord?>(null) }
    var printError by remember { mutableStateOf<String?>(null) }

    // While a void is in flight, system back is consumed and does nothing, so the screen cannot be
    // left mid-request.
    BackHandler(enabled = deleting) {}

    val window = nativeSalesWindow(mode, anchor, customFrom, customTo)

    // Any change to the period, page or refresh counter cancels the running load and starts a new
    // one. Incrementing refreshTick is the only way to reload with the same window.
    LaunchedEffect(client, session.id, mode, window.start, window.end, page, refreshTick) {
        loading = true
        error = null
        visibleDeleteId = null
        try {
            history = client.receiptHistory(session, status = "completed", periodStart = window.start, periodEnd = window.end, page = page, pageSize = 40)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = "โหลดรายการขายไม่ได้ กรุณาตรวจสอบเครือข่ายและสิทธิ์ของสาขา"
        } finally {
            loading = false
        }
    }
    // Every mode change returns to page 1, because the old page number may not exist in the new
    // range.
    fun changeMode(next: String) { mode = next; page = 1; visibleDeleteId = null }
    // Moves the anchor by one unit of the current mode. Custom mode would fall through to days,
    // but its arrow buttons are disabled.
    fun shift(direction: Long) { anchor = when (mode) { "month" -> anchor.plusMonths(direction); "year" -> anchor.plusYears(direction); else -> anchor.plusDays(direction) }; page = 1 }
    // Opens a system date picker and stores the pick as the draft start or end date.
    fun openPicker(initial: LocalDate, start: Boolean) {
        DatePickerDialog(context, { _: DatePicker, year: Int, month: Int, day: Int ->
            val picked = LocalDate.of(year, month + 1, day)
            if (start) draftFrom = picked else draftTo = picked
        }, initial.year, initial.monthValue - 1, initial.dayOfMonth).show()
    }

    Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F8FE)) { Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 13.dp).padding(bottom = 106.dp)) {
            Row(Modifier.fillMaxWidth().padding(top = 13.dp, bottom = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                if (onBack != null) TextButton(onClick = onBack, enabled = !deleting) { Text("‹") }
                Column(Modifier.weight(1f)) { Text("รายการขายสินค้า", color = salesInk, fontSize = 23.sp, fontWeight = FontWeight.ExtraBold); Text("${session.branchName} · ZenleLix", color = salesMuted, fontSize = 11.sp) }
                TextButton(onClick = { refreshTick += 1 }, enabled = !loading && !deleting) { Text("รีเฟรช", fontWeight = FontWeight.Bold) }
            }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                listOf("day" to "รายวัน", "month" to "รายเดือน", "year" to "รายปี").forEach { (value, label) -> Surface(Modifier.weight(1f).clickable { changeMode(value) }, shape = RoundedCornerShape(15.dp), color = if (mode == value) salesBlue else Color.White) { Text(label, Modifier.padding(vertical = 12.dp), color = if (mode == value) Color.White else salesInk, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) } }
            }
            Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { shift(-1) }, enabled = mode != "custom") { Text("‹ ก่อน") }
                Column(horizontalAlignment = Alignment.CenterHorizontally) { Text(window.start.format(dateFormat) + " – " + window.end.format(dateFormat), color = salesInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold); Text("ช่วงวันที่", color = salesMuted, fontSize = 10.sp) }
                TextButton(onClick = { shift(1) }, enabled = mode != "custom") { Text("ถัดไป ›") }
            }
            OutlinedButton(onClick = { draftFrom = customFrom; draftTo = customTo; showCustomRange = true }, Modifier.fillMaxWidth().height(43.dp), shape = RoundedCornerShape(14.dp)) { Text("เลือกเอง") }
            Spacer(Modifier.height(13.dp))
            error?.let { Text(it, color = Color(0xFFAF354A), fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp)) }
            if (pendingJournal.isNotEmpty()) {
                Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFFFF0EA)) { Text("Retry รอระบบยืนยันการยกเลิกบิล", Modifier.padding(11.dp), color = Color(0xFFB8721A), fontSize = 11.sp) }
                Spacer(Modifier.height(7.dp))
            }
            val records = history?.records.orEmpty()
            Row(Modifier.fillMaxWidth().padding(bottom = 9.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("บิลที่ชำระแล้ว", color = salesInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("รวม ${history?.total ?: 0} บิล", color = salesMuted, fontSize = 12.sp)
            }
            Surface(Modifier.weight(1f), shape = RoundedCornerShape(18.dp), color = Color.White) {
                Column(Modifier.fillMaxSize()) {
                    Row(Modifier.fillMaxWidth().background(Color(0xFFE7F0FE)).padding(horizontal = 8.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                        SalesCell("เลขบิล", 1.35f, true); SalesCell("วันที่", 1.10f, true); SalesCell("โหมด / ชำระ", 1.15f, true); SalesCell("ยอด", 0.95f, true, true)
                    }
                    if (loading) Box(Modifier.fillMaxWidth().height(190.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = salesBlue) }
                    else if (records.isEmpty()) Box(Modifier.fillMaxWidth().height(125.dp), contentAlignment = Alignment.Center) { Text(if (loading) "กำลังโหลดรายการ..." else "ไม่มีรายการขายในช่วงวันที่นี้", color = salesMuted, fontSize = 13.sp) }
                    else LazyColumn(Modifier.weight(1f)) {
                        // Rows are keyed by orderId, so each order id must be unique within a
                        // page.
                        items(records, key = { it.orderId }) { record ->
                            val deleted = record.orderId in pendingJournal
                            val recordDate = Instant.ofEpochMilli(record.receipt.openedAtEpochMillis).atZone(bangkok).toLocalDate()
                            // "Today" is read at each composition in Bangkok time. Bills from
                            // today show "ลบบิล" and older bills show "อนุมัติ", but both open the
                            // same PIN dialog.
                            val editable = recordDate == LocalDate.now(bangkok)
                            // Pending-void rows cannot be opened, and no row can be opened while a
                            // void is running.
                            Row(Modifier.fillMaxWidth().clickable(enabled = !deleted && !deleting) { visibleDeleteId = null; receiptRecord = record }.background(if (deleted) Color(0xFFFFF1F1) else Color.White).padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(record.orderNo, Modifier.weight(1.35f), color = if (deleted) Color(0xFFD94C4A) else salesInk, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(Instant.ofEpochMilli(record.receipt.openedAtEpochMillis).atZone(bangkok).format(receiptDateFormat), Modifier.weight(1.10f), color = salesInk, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(listOf(nativeDemoChannelLabel(record.receipt.channelLabel), if (record.receipt.isTransfer) "โอน" else "เงินสด").joinToString("\n"), Modifier.weight(1.15f), color = salesInk, fontSize = 11.sp, fontWeight = FontWeight.Medium, maxLines = 2)
                                Column(Modifier.weight(0.95f), horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) { Text("฿ ${salesMoneyText(record.receipt.totalSatang)}", color = if (deleted) Color(0xFFD94C4A) else salesInk, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1); if (canModifyBills) Text(if (deleted) "ยกเลิก" else if (editable) "ลบบิล" else "อนุมัติ", Modifier.clip(RoundedCornerShape(7.dp)).clickable(enabled = !deleted && !deleting) { pinError = null; deleteRecord = record }.background(if (deleted) Color(0xFFFFE3E3) else if (editable) Color(0xFFFDECE8) else Color(0xFFFFF4E2)).padding(horizontal = 5.dp, vertical = 4.dp), color = if (deleted) Color(0xFFD94C4A) else if (editable) Color(0xFFE05545) else Color(0xFFB8721A), fontSize = 9.sp, fontWeight = FontWeight.Bold) }
                            }
                            Box(Modifier.fillMaxWidth().padding(start = 8.dp, end = 102.dp).height(0.8.dp).background(Color(0xFFEDF2F8)))
                        }
                        // Paging is limited to 1..totalPages. With no history loaded, it treats
                        // the result as a single page.
                        item { Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { TextButton(onClick = { page -= 1 }, enabled = !loading && page > 1) { Text("ก่อน") }; Text("หน้า $page / ${history?.totalPages ?: 1}", color = salesMuted, fontSize = 11.sp); TextButton(onClick = { page += 1 }, enabled = !loading && page < (history?.totalPages ?: 1)) { Text("ถัดไป") } } }
                    }
                }
            }
        }
        // Tab switches are dropped while a void is in flight.
        HomeBottomMenu(Modifier.align(Alignment.BottomCenter), selectedBottomTab, { tab -> if (!deleting) onTab(tab) })
    } }

    // Confirm is enabled only when the end date is not before the start date. A single-day range
    // is allowed. Drafts are copied in only on confirm, so cancelling keeps the previous range.
    if (showCustomRange) AlertDialog(onDismissRequest = { showCustomRange = false }, title = { Text("เลือกเอง") }, text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { OutlinedButton(onClick = { openPicker(draftFrom, true) }, Modifier.fillMaxWidth()) { Text("วันที่เริ่มต้น  ${draftFrom.format(dateFormat)}") }; OutlinedButton(onClick = { openPicker(draftTo, false) }, Modifier.fillMaxWidth()) { Text("วันที่สิ้นสุด  ${draftTo.format(dateFormat)}") }; if (draftTo.isBefore(draftFrom)) Text("วันสิ้นสุดต้องไม่น้อยกว่าวันเริ่มต้น", color = Color(0xFFB0334A), fontSize = 12.sp) } }, confirmButton = { Button(onClick = { customFrom = draftFrom; customTo = draftTo; showCustomRange = false; changeMode("custom") }, enabled = !draftTo.isBefore(draftFrom)) { Text("ดูข้อมูล") } }, dismissButton = { TextButton(onClick = { showCustomRange = false }) { Text("ยกเลิก") } }, shape = RoundedCornerShape(23.dp))

    deleteRecord?.let { record ->
        if (canModifyBills) NativeCancelBillPinDialog(
            "ลบบิล ${record.orderNo}",
            deleting,
            pinError,
            { if (!deleting) deleteRecord = null },
            { pin ->
                deleting = true
                pinError = null
                scope.launch {
                    // The bill is written to the journal before the void request is sent, so it is
                    // still flagged as pending if the request fails or the process dies mid-call.
                    // The entry is cleared only after the server accepts the void.
                    journal.markPending(session, record.orderId); pendingJournal = journal.pending(session)
                    try {
                        client.voidReceiptSale(session, record.orderId, pin)
                        journal.clear(session, record.orderId); pendingJournal = journal.pending(session)
                        // Bumping refreshTick reloads the list so the voided bill reflects the
                        // server state.
                        deleteRecord = null; visibleDeleteId = null; refreshTick += 1
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // The journal entry is kept on failure, so the row stays marked as
                        // cancelled and the pending banner stays visible until a later void
                        // succeeds.
                        pinError = "ลบบิลไม่สำเร็จ หรือยังไม่ได้รับยืนยันจากระบบหลัก รายการยังโชว์เป็น Retry pending"
                    } finally {
                        deleting = false
                    }
                }
            },
            "อนุมัติลบบิล",
            "ลบแบบ Soft Delete คืนสต๊อก และบันทึก Audit ตาม ZenleLix หลัก",
        )
    }
    // A printing failure is caught and shown as a dialog instead of propagating out of the click
    // handler.
    receiptRecord?.let { SavedDemoReceiptSheet(it.receipt, { runCatching { DemoReceiptPrinter.print(context, it.receipt) }.onFailure { printError = "เปิดระบบพิมพ์หรือบันทึก PDF ไม่สำเร็จ" } }, { receiptRecord = null }) }
    printError?.let { AlertDialog(onDismissRequest = { printError = null }, title = { Text("พิมพ์ไม่สำเร็จ") }, text = { Text(it) }, confirmButton = { TextButton(onClick = { printError = null }) { Text("ตกลง") } }) }
}

@Composable private fun RowScope.SalesCell(value: String, size: Float, heading: Boolean, alignEnd: Boolean = false) {
    Text(value, Modifier.weight(size), color = if (heading) Color(0xFF48637F) else salesInk, fontSize = if (heading) 10.sp else 11.sp, fontWeight = if (heading) FontWeight.Bold else FontWeight.Medium, textAlign = if (alignEnd) TextAlign.End else TextAlign.Start, lineHeight = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
}

/**
 * Converts satang to baht with two decimals and US separators. For example, 123456 gives
 * "1,234.56" and -5 gives "-0.05".
 */
internal fun salesMoneyText(valueSatang: Long): String = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)).format(valueSatang.toBigDecimal().movePointLeft(2))
private val dateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.US)
