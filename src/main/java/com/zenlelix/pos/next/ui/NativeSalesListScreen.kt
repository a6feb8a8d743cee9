/*
 * Shows a paged list of paid bills for a day, month, year or custom date window, lets the user
 * open a bill's receipt to print it, and lets users whose role allows it delete a bill with a PIN.
 * The mode, anchor date and custom range go through nativeSalesWindow into a start and end date.
 * Those dates, the page number and a refresh counter key one effect that loads 40 records per page
 * into history. Rows, the PIN dialog and DeleteSalesRecordAction share one set of state holders.
 * While deleteBusy is true, back, tab switches, refresh and dismissing the PIN dialog are all
 * blocked.
 */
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
 * Fixes "today" to Thai local time, whatever zone the device is set to.
 */
internal val bangkok: ZoneId = ZoneId.of("Asia/Bangkok")
internal val receiptDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yy HH:mm", Locale.US)

/**
 * Builds an inclusive date window. Month mode with an anchor on the 15th of a 30-day month gives
 * the 1st to the 30th. Year mode ends on day 365 or 366, depending on lengthOfYear. Any mode
 * string other than the three named ones, such as "custom", uses the custom range unchanged.
 */
fun nativeSalesWindow(mode: String, anchor: LocalDate, customFrom: LocalDate, customTo: LocalDate): NativeSalesWindow = when (mode) {
    "day" -> NativeSalesWindow(anchor, anchor)
    "month" -> NativeSalesWindow(anchor.withDayOfMonth(1), anchor.withDayOfMonth(anchor.lengthOfMonth()))
    "year" -> NativeSalesWindow(anchor.withDayOfYear(1), anchor.withDayOfYear(anchor.lengthOfYear()))
    else -> NativeSalesWindow(customFrom, customTo)
}

/**
 * Screen for browsing sales and acting on single bills; onBack adds a back button only when it is
 * given.
 */
@Composable
fun NativeSalesListScreen(
    client: WebPosClient,
    session: WebPosSession,
    onTab: (String) -> Unit,
    onBack: (() -> Unit)? = null,
    selectedBottomTab: String = "report",
) {
    val context = LocalContext.current
    // Derived from the session role; the PIN delete dialog is shown only when this is true.
    val canModifyBills = nativeCanModifyBills(session.role)
    // Remembered per application context, so recomposition does not create a new journal.
    val journal = remember(context.applicationContext) { SalesDeleteJournal(context.applicationContext) }
    val scope = rememberCoroutineScope()
    val today = remember { LocalDate.now(bangkok) }
    var mode by remember { mutableStateOf("day") }
    var anchor by remember { mutableStateOf(today) }
    // Together with customTo this gives a default 30-day inclusive range ending today.
    var customFrom by remember { mutableStateOf(today.minusDays(29)) }
    var customTo by remember { mutableStateOf(today) }
    var showCustomRange by remember { mutableStateOf(false) }
    // Draft dates hold picker edits while the range dialog is open. They are copied into
    // customFrom and customTo only on OK, so Cancel drops them.
    var draftFrom by remember { mutableStateOf(customFrom) }
    var draftTo by remember { mutableStateOf(customTo) }
    // Page and refresh counter are state objects because the delete action writes them after a
    // successful delete.
    val page = remember { mutableIntStateOf(1) }
    // Only used as an effect key; bumping it reloads the same window and page.
    val refreshTick = remember { mutableIntStateOf(0) }
    // A failed load leaves history unchanged, so the error text appears above whatever was last
    // loaded.
    var history by remember { mutableStateOf<WebReceiptHistory?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Held as state objects, because the row content and the delete action write them directly.
    val visibleDeleteId = remember { mutableStateOf<String?>(null) }
    val deleteBusy = remember { mutableStateOf(false) }
    val selectedReceipt = remember { mutableStateOf<WebReceiptHistoryRecord?>(null) }
    val deleteTarget = remember { mutableStateOf<WebReceiptHistoryRecord?>(null) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    // Keyed on the session id, so switching to another session rereads that session's uncertain
    // deletes instead of keeping the old set.
    val uncertainIds = remember(session.id) { mutableStateOf(journal.pending(session)) }
    var printError by remember { mutableStateOf<String?>(null) }

    // While a delete is in flight, system back is consumed and does nothing, so the screen cannot
    // be left mid-request.
    BackHandler(enabled = deleteBusy.value) {}

    // Recomputed on every recomposition; its start and end are effect keys, so any change to the
    // window triggers a new load.
    val window = nativeSalesWindow(mode, anchor, customFrom, customTo)

    // A change to any key cancels the running load and starts a new one.
    LaunchedEffect(client, session.id, mode, window.start, window.end, page.intValue, refreshTick.intValue) {
        loading = true
        error = null
        // Hides any revealed delete button, because the rows it belonged to are about to be
        // replaced.
        visibleDeleteId.value = null
        try {
            history = client.receiptHistory(session, from = window.start, to = window.end, page = page.intValue, pageSize = 40)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Every failure maps to the same Thai message, and the exception itself is not kept.
            error = "โหลดรายการขายไม่ได้ กรุณาตรวจสอบเครือข่ายและสิทธิ์ของสาขา"
        } finally {
            loading = false
        }
    }
    // Switching mode always returns to page 1, because page numbers from another window would not
    // apply.
    fun changeMode(next: String) { mode = next; page.intValue = 1; visibleDeleteId.value = null }
    // Moves the anchor one unit in the current mode. plusMonths and plusYears clamp the day, so
    // the 31st moved into a 30-day month lands on the 30th. Month and year windows still cover the
    // whole period.
    fun shift(direction: Long) { anchor = when (mode) { "month" -> anchor.plusMonths(direction); "year" -> anchor.plusYears(direction); else -> anchor.plusDays(direction) }; page.intValue = 1 }
    // Opens a system date picker and stores the pick as the draft start or end date.
    fun openPicker(initial: LocalDate, start: Boolean) {
        // DatePickerDialog counts months from zero, so the month is lowered by one going in and
        // raised by one coming back.
        DatePickerDialog(context, { _: DatePicker, year: Int, month: Int, day: Int ->
            val picked = LocalDate.of(year, month + 1, day)
            if (start) draftFrom = picked else draftTo = picked
        }, initial.year, initial.monthValue - 1, initial.dayOfMonth).show()
    }

    Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F8FE)) { Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 13.dp).padding(bottom = 112.dp)) {
            Row(Modifier.fillMaxWidth().padding(top = 13.dp, bottom = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                // Disabled while a delete runs, matching the BackHandler above.
                if (onBack != null) TextButton(onClick = onBack, enabled = !deleteBusy.value, content = NativeSalesListScreenSingletons.backToMoreLabel)
                Column(Modifier.weight(1f)) { Text("รายการขายสินค้า", color = salesInk, fontSize = 23.sp, fontWeight = FontWeight.ExtraBold); Text("${session.branchName} · ZenleLix", color = salesMuted, fontSize = 11.sp) }
                // Refresh is disabled during a load so repeated taps do not queue reloads.
                TextButton(onClick = { refreshTick.intValue += 1 }, enabled = !loading && !deleteBusy.value, content = NativeSalesListScreenSingletons.refreshButtonLabel)
            }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                listOf("day" to "รายวัน", "month" to "รายเดือน", "year" to "รายปี").forEach { (value, label) -> Surface(Modifier.weight(1f).clickable { changeMode(value) }, shape = RoundedCornerShape(15.dp), color = if (mode == value) salesBlue else Color.White) { Text(label, Modifier.padding(vertical = 12.dp), color = if (mode == value) Color.White else salesInk, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) } }
            }
            Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The arrows are disabled in custom mode, so shift's day branch is never used for
                // a custom range.
                TextButton(onClick = { shift(-1) }, enabled = mode != "custom", content = NativeSalesListScreenSingletons.leadingChevronIcon)
                Column(horizontalAlignment = Alignment.CenterHorizontally) { Text(window.start.format(dateFormat) + " – " + window.end.format(dateFormat), color = salesInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold); Text("ช่วงวันที่", color = salesMuted, fontSize = 10.sp) }
                TextButton(onClick = { shift(1) }, enabled = mode != "custom", content = NativeSalesListScreenSingletons.trailingChevronIcon)
            }
            // Seeds the drafts from the applied range each time the dialog opens, so edits from a
            // cancelled earlier attempt do not carry over.
            OutlinedButton(onClick = { draftFrom = customFrom; draftTo = customTo; showCustomRange = true }, Modifier.fillMaxWidth().height(43.dp), shape = RoundedCornerShape(14.dp), content = NativeSalesListScreenSingletons.dateRangeButtonLabel)
            Spacer(Modifier.height(13.dp))
            error?.let { Text(it, color = Color(0xFFAF354A), fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp)) }
            // The notice shows while the journal still lists deletes for this session whose
            // outcome is unknown.
            if (uncertainIds.value.isNotEmpty()) {
                Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFFFF0EA), content = NativeSalesListScreenSingletons.deleteInfoColumn)
                Spacer(Modifier.height(7.dp))
            }
            // An empty list before the first load finishes lets the empty-state branch work
            // without a null check.
            val records = history?.records.orEmpty()
            Row(Modifier.fillMaxWidth().padding(bottom = 9.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("บิลที่ชำระแล้ว", color = salesInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Shows 0 until a load succeeds.
                Text("รวม ${history?.total ?: 0} บิล", color = salesMuted, fontSize = 12.sp)
            }
            Surface(Modifier.weight(1f), shape = RoundedCornerShape(18.dp), color = Color.White) {
                Column(Modifier.fillMaxSize()) {
                    Row(Modifier.fillMaxWidth().background(Color(0xFFE7F0FE)).padding(horizontal = 8.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                        SalesCell("เลขบิล", 1.35f, true); SalesCell("วันที่", 1.10f, true); SalesCell("โหมด / ชำระ", 1.15f, true); SalesCell("ยอด", 0.95f, true, true)
                    }
                    // During any reload the spinner replaces the rows and the pager, so page
                    // buttons cannot be pressed mid-load.
                    if (loading) Box(Modifier.fillMaxWidth().height(190.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = salesBlue) }
                    else if (records.isEmpty()) Box(Modifier.fillMaxWidth().height(125.dp), contentAlignment = Alignment.Center) { Text("ไม่มีรายการขายในช่วงวันที่นี้", color = salesMuted, fontSize = 13.sp) }
                    else LazyColumn(Modifier.weight(1f)) {
                        // Built once per list content pass and then called for each row index,
                        // with the shared state holders passed in.
                        val row = NativeSalesItemContent(records, visibleDeleteId, canModifyBills, deleteBusy, selectedReceipt, deleteTarget, deleteError, uncertainIds)
                        // Rows are keyed by orderId, so each order id must be unique within a
                        // page. A left swipe on a row shows its delete button; a tap opens the
                        // receipt.
                        items(records.size, key = { records[it].orderId }) { index -> row(this, index) }
                        // The pager is the list's last item and appears only when the page has
                        // records. On page 3 of 3, Next is disabled. Before totalPages is known it
                        // counts as 1, so both buttons stay disabled.
                        item { Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { TextButton(onClick = { page.intValue -= 1 }, enabled = !loading && page.intValue > 1, content = NativeSalesListScreenSingletons.previousLabel); Text("หน้า ${page.intValue} / ${history?.totalPages ?: 1}", color = salesMuted, fontSize = 11.sp); TextButton(onClick = { page.intValue += 1 }, enabled = !loading && page.intValue < (history?.totalPages ?: 1), content = NativeSalesListScreenSingletons.nextLabel) } }
                    }
                }
            }
        }
        // Tab switches are dropped while a delete is in flight.
        HomeBottomMenu(Modifier.align(Alignment.BottomCenter), selectedBottomTab, { tab -> if (!deleteBusy.value) onTab(tab) })
    } }

    // OK stays disabled while the end date is before the start date; equal dates give a one-day
    // range. Confirming applies the range and switches to custom mode, which also resets the page
    // to 1.
    if (showCustomRange) AlertDialog(onDismissRequest = { showCustomRange = false }, title = NativeSalesListScreenSingletons.dateRangeTitle, text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { OutlinedButton(onClick = { openPicker(draftFrom, true) }, Modifier.fillMaxWidth()) { Text("วันที่เริ่มต้น  ${draftFrom.format(dateFormat)}") }; OutlinedButton(onClick = { openPicker(draftTo, false) }, Modifier.fillMaxWidth()) { Text("วันที่สิ้นสุด  ${draftTo.format(dateFormat)}") }; if (draftTo.isBefore(draftFrom)) Text("วันสิ้นสุดต้องไม่น้อยกว่าวันเริ่มต้น", color = Color(0xFFB0334A), fontSize = 12.sp) } }, confirmButton = { Button(onClick = { customFrom = draftFrom; customTo = draftTo; showCustomRange = false; changeMode("custom") }, enabled = !draftTo.isBefore(draftFrom), content = NativeSalesListScreenSingletons.okButtonLabel) }, dismissButton = { TextButton(onClick = { showCustomRange = false }, content = NativeSalesListScreenSingletons.cancelLabel) }, shape = RoundedCornerShape(23.dp))

    // A row sets deleteTarget to request deletion. Without modify rights nothing is shown, though
    // the target stays set.
    deleteTarget.value?.let { record ->
        if (canModifyBills) NativeCancelBillPinDialog(
            "ลบบิล ${record.orderNo}",
            deleteBusy.value,
            deleteError.value,
            { if (!deleteBusy.value) deleteTarget.value = null },
            { pin ->
                deleteBusy.value = true
                // Clears the message from an earlier failed attempt before the new request.
                deleteError.value = null
                // The action journals the bill before the delete is sent, reloads page 1 once the
                // server accepts it, and clears deleteBusy on every exit.
                scope.launch { DeleteSalesRecordAction(journal, session, record, client, pin, deleteError, uncertainIds, deleteTarget, visibleDeleteId, page, refreshTick, deleteBusy)() }
            },
            "อนุมัติลบบิล",
            "ลบแบบ Soft Delete คืนสต๊อก และบันทึก Audit ตาม ZenleLix หลัก",
        )
    }
    // A print failure is caught and shown in its own dialog, and the receipt sheet stays open.
    selectedReceipt.value?.let { SavedDemoReceiptSheet(it.receipt, { runCatching { DemoReceiptPrinter.print(context, it.receipt) }.onFailure { printError = "เปิดระบบพิมพ์หรือบันทึก PDF ไม่สำเร็จ" } }, { selectedReceipt.value = null }) }
    // Both dismissing and OK clear printError, which removes the dialog.
    printError?.let { AlertDialog(onDismissRequest = { printError = null }, title = NativeSalesListScreenSingletons.printReceiptLabel, text = { Text(it) }, confirmButton = { TextButton(onClick = { printError = null }, content = NativeSalesListScreenSingletons.okTextButtonLabel) }) }
}

/**
 * One table cell. The column widths come from the weights, so header and row cells line up only
 * when they pass the same weight for each column.
 */
@Composable internal fun RowScope.SalesCell(value: String, size: Float, heading: Boolean, alignEnd: Boolean = false) {
    Text(value, Modifier.weight(size), color = if (heading) Color(0xFF48637F) else salesInk, fontSize = if (heading) 10.sp else 11.sp, fontWeight = if (heading) FontWeight.Bold else FontWeight.Medium, textAlign = if (alignEnd) TextAlign.End else TextAlign.Start, lineHeight = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
}

/**
 * Converts satang to baht with two decimals and US separators: 123456 gives "1,234.56" and -5
 * gives "-0.05". Moving the decimal point leaves exactly two digits, so no rounding happens.
 */
internal fun salesMoneyText(valueSatang: Long): String = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)).format(valueSatang.toBigDecimal().movePointLeft(2))
/**
 * Four-digit-year format for the window label and the range dialog buttons.
 */
private val dateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.US)
