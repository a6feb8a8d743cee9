/*
 * Lists the branch's receipts for a date window, twenty per page, and reprints a chosen receipt. A
 * LaunchedEffect fetches a page through client.receiptHistory whenever the window, the applied
 * search, the page or the refresh counter changes; search and shiftWindow reset page to 1 as they
 * change their key. Rows come from MoreReceiptsItemContent, which gets the records together with
 * the reprintBusy and detail states. When detail holds a record, an AlertDialog shows it through
 * ReceiptDetailContent, and its button runs reprint, which asks the server to print and then wakes
 * NativePrintRuntime; reprintBusy locks that dialog while a reprint runs.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.print.NativePrintRuntime
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebReceiptHistory
import com.zenlelix.pos.next.core.webpos.WebReceiptHistoryRecord
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Used for today and for every timestamp shown, so dates follow this zone whatever the device's
 * own zone is.
 */
private val receiptZone = ZoneId.of("Asia/Bangkok")
private val receiptTimeFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
private val receiptDayFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy")

/** Receipt history of the branch: bill-number search within a date window, page by page, with detail and reprint. */
@Composable
fun NativeMoreReceiptsPage(client: WebPosClient, session: WebPosSession, onBack: () -> Unit, onTab: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Computed once on first composition and kept; shiftWindow and the forward button compare
    // against this value.
    val today = remember { LocalDate.now(receiptZone) }
    // The last 30 days up to today, like the history tab.
    var window by remember(session.id) { mutableStateOf(MoreDateWindow(today.minusDays(29), today)) }
    var query by remember(session.id) { mutableStateOf("") }
    var appliedQuery by remember(session.id) { mutableStateOf("") }
    // Pages count from 1; the previous-page button is disabled at 1.
    var page by remember(session.id) { mutableIntStateOf(1) }
    var refresh by remember { mutableIntStateOf(0) }
    var history by remember(session.id) { mutableStateOf<WebReceiptHistory?>(null) }
    var loading by remember(session.id) { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf("") }
    // Kept as state objects rather than delegated vars so the same instances can be handed to
    // MoreReceiptsItemContent below.
    val reprintBusy = remember { mutableStateOf(false) }
    val detail = remember { mutableStateOf<WebReceiptHistoryRecord?>(null) }

    // A change in any key cancels the running fetch and starts a new one. CancellationException is
    // rethrown so that a cancel does not show the network message.
    LaunchedEffect(client, session.id, window, appliedQuery, page, refresh) {
        loading = true
        try {
            // history changes only on success, so after a failure the last page stays on screen
            // under the error.
            history = client.receiptHistory(session, appliedQuery, window.start, window.end, page = page, pageSize = 20)
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = if (e is WebPosApiException) "โหลดใบเสร็จไม่สำเร็จ (${e.code})" else "โหลดใบเสร็จไม่สำเร็จ กรุณาตรวจสอบเครือข่าย"
        } finally {
            loading = false
        }
    }

    // Always goes back to the first page. When the trimmed text and the page are both unchanged,
    // no key changes and nothing reloads.
    fun search() {
        appliedQuery = query.trim()
        page = 1
    }

    // Moves the window by its own length; it never passes today.
    fun shiftWindow(direction: Long) {
        // The length counts both ends: a window from epoch day 100 to 129 gives 30.
        val days = window.end.toEpochDay() - window.start.toEpochDay() + 1
        // With today at epoch day 120, moving 100–129 back gives 70–99. Moving 70–99 forward caps
        // the end at 120 and gives 91–120, so the length holds while the window overlaps the one
        // before.
        val end = window.end.plusDays(direction * days).coerceAtMost(today)
        window = MoreDateWindow(end.minusDays(days - 1), end)
        // Resetting page here makes the new window load from its first page.
        page = 1
    }

    fun reprint(record: WebReceiptHistoryRecord) {
        // One reprint at a time; the dialog's buttons are also disabled while busy.
        if (reprintBusy.value) return
        reprintBusy.value = true
        // Clears the previous outcome so only this reprint's result shows.
        error = null
        notice = ""
        scope.launch {
            try {
                client.reprintReceipt(session, record.orderId)
                // Runs only after reprintReceipt returns; if that call throws, wake is skipped.
                NativePrintRuntime.wake()
                notice = "ส่งพิมพ์ใบเสร็จ ${record.orderNo} แล้ว"
                // Closes the dialog on success only; after a failure it stays open so the reprint
                // can be tried again.
                detail.value = null
            } catch (e: Exception) {
                // A missing receipt printer gets its own message. Other API codes are shown raw,
                // and any other exception shows "printer_or_network_error".
                error = when ((e as? WebPosApiException)?.code) {
                    "receipt_printer_not_configured" -> "ยังไม่ได้ตั้งค่าเครื่องพิมพ์ใบเสร็จ/ใบกำกับภาษี"
                    else -> "พิมพ์ใบเสร็จไม่สำเร็จ: ${(e as? WebPosApiException)?.code ?: "printer_or_network_error"}"
                }
            } finally {
                reprintBusy.value = false
            }
        }
    }

    Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
        Box(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 112.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onBack) { Text("‹ เพิ่มเติม") }
                    Column(Modifier.weight(1f)) {
                        Text(nativeUiText("more.receipts", "ใบเสร็จย้อนหลัง"), color = moreInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        Text(session.branchName + " · " + session.deviceCode, color = moreMuted, fontSize = 11.sp)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Bill-number text is capped at 40 characters and is applied only by search().
                    OutlinedTextField(value = query, onValueChange = { query = it.take(40) }, modifier = Modifier.weight(1f), label = ComposableSingletonsNativeMoreScreenKt.lambda__1750924064, singleLine = true)
                    Button(onClick = { search() }, colors = ButtonDefaults.buttonColors(containerColor = moreBlue), content = ComposableSingletonsNativeMoreScreenKt.lambda_651171936)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both arrows and refresh are disabled during a fetch, so the window cannot
                    // move while one is running.
                    TextButton(onClick = { shiftWindow(-1) }, enabled = !loading) { Text("‹") }
                    Text(
                        window.start.format(receiptDayFormat) + " – " + window.end.format(receiptDayFormat),
                        Modifier.weight(1f),
                        color = moreInk,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Disabled once the window ends at today, since shiftWindow cannot move past
                    // it.
                    TextButton(onClick = { shiftWindow(1) }, enabled = !loading && window.end < today) { Text("›") }
                    // Bumping refresh reloads the same window, search and page.
                    OutlinedButton(onClick = { refresh += 1 }, enabled = !loading, content = ComposableSingletonsNativeMoreScreenKt.lambda_1428373016)
                }
                if (notice.isNotBlank()) Text(notice, color = Color(0xFF178A50), fontSize = 12.sp)
                error?.let { message -> Text(message, color = Color(0xFFB33A49), fontSize = 12.sp) }
                // Empty while history is still null, for example when the first fetch failed.
                val records = history?.records.orEmpty()
                if (loading) {
                    LoadingBlock()
                } else if (records.isEmpty()) {
                    EmptyBlock("ไม่พบใบเสร็จในช่วงวันที่นี้")
                } else {
                    // Called once per index below. key(record.orderId) ties each row's remembered
                    // state to its order rather than its position, so that state follows the order
                    // across reloads.
                    val rowContent = MoreReceiptsItemContent(records, reprintBusy, detail)
                    records.forEachIndexed { index, record -> key(record.orderId) { rowContent(index) } }
                    val current = history
                    // The pager appears only when the server reports more than one page. The label
                    // shows the server's page, while the buttons use the local page.
                    if (current != null && current.totalPages > 1) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { page -= 1 }, enabled = page > 1, content = ComposableSingletonsNativeMoreScreenKt.lambda_1769036293)
                            Text("${current.page} / ${current.totalPages}", Modifier.weight(1f), color = moreMuted, fontSize = 12.sp)
                            OutlinedButton(onClick = { page += 1 }, enabled = page < current.totalPages, content = ComposableSingletonsNativeMoreScreenKt.lambda_487831534)
                        }
                    }
                }
            }
            HomeBottomMenu(Modifier.align(Alignment.BottomCenter), "history", onTab)
        }
    }

    // Shown while detail holds a record; dismissal is ignored while a reprint runs.
    detail.value?.let { record ->
        AlertDialog(
            onDismissRequest = { if (!reprintBusy.value) detail.value = null },
            title = { Text(record.orderNo, fontWeight = FontWeight.ExtraBold) },
            text = { ReceiptDetailContent(record) },
            confirmButton = {
                Button(onClick = { reprint(record) }, enabled = !reprintBusy.value, colors = ButtonDefaults.buttonColors(containerColor = moreBlue)) {
                    if (reprintBusy.value) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    else Text("พิมพ์ใบเสร็จ", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = { TextButton(onClick = { detail.value = null }, enabled = !reprintBusy.value, content = ComposableSingletonsNativeMoreScreenKt.lambda__1301646591) },
        )
    }
}

/**
 * bank_transfer wins over cash, so a receipt with both methods reads as transfer. Without either,
 * the raw codes are joined, so ["card","voucher"] gives "card,voucher".
 */
private fun receiptPaymentText(record: WebReceiptHistoryRecord): String = when {
    "bank_transfer" in record.paymentMethods -> "เงินโอน"
    "cash" in record.paymentMethods -> "เงินสด"
    else -> record.paymentMethods.joinToString(",")
}

/** One receipt in the list: bill number, time and payment on the left, the total on the right. */
@Composable
internal fun ReceiptCardContent(record: WebReceiptHistoryRecord) {
    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(record.orderNo, color = moreInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                Instant.ofEpochMilli(record.createdAtMs).atZone(receiptZone).format(receiptTimeFormat) + " · " + receiptPaymentText(record),
                color = moreMuted,
                fontSize = 11.sp,
            )
        }
        // The total is formatted by bahtText with a baht sign in front.
        Text("฿" + record.receipt.total.bahtText(), color = moreBlue, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * Body of the detail dialog: time and cashier, one row per line item, an optional discount, the
 * total and the payment text. The height is capped at 420 dp and scrolls, so a long receipt fits
 * inside the dialog.
 */
@Composable
private fun ReceiptDetailContent(record: WebReceiptHistoryRecord) {
    val receipt = record.receipt
    Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(Instant.ofEpochMilli(record.createdAtMs).atZone(receiptZone).format(receiptTimeFormat) + " · " + receipt.cashierName, color = moreMuted, fontSize = 11.sp)
        receipt.lines.forEach { line ->
            Row {
                Text("${line.name} × ${line.quantity}", Modifier.weight(1f), color = moreInk, fontSize = 12.sp)
                Text(line.amount.bahtText(), color = moreInk, fontSize = 12.sp)
            }
        }
        // The discount row appears only when its value is above zero, and it is shown with a minus
        // sign.
        if (receipt.discount.value > 0) {
            Row {
                Text("ส่วนลด", Modifier.weight(1f), color = moreMuted, fontSize = 12.sp)
                Text("-" + receipt.discount.bahtText(), color = moreMuted, fontSize = 12.sp)
            }
        }
        Row {
            Text("รวม", Modifier.weight(1f), color = moreInk, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            Text("฿" + receipt.total.bahtText(), color = moreBlue, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        }
        Text(receiptPaymentText(record), color = moreMuted, fontSize = 11.sp)
    }
}
