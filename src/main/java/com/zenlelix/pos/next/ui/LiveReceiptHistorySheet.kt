/*
 * Shows receipt history as a modal bottom sheet: a header, a bill-number search field with a
 * search button, a status banner, an optional error line, then either a scrolling list of receipts
 * or an empty-state message. The sheet keeps no state of its own. The caller owns the query,
 * loading flag, error, records and total, and gets back only callbacks for edits, search, opening
 * a receipt and dismissal. Each row formats its time with historyTime and its total with
 * historyBaht.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebReceiptHistoryRecord
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal val historyBlue = Color(0xFF176DED)
internal val historyInk = Color(0xFF142545)
/**
 * US symbols fix the grouping separator as a comma and the decimal mark as a dot, whatever the
 * device locale.
 */
private val historyMoney = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US))

/**
 * Takes the amount in hundredths and shifts the decimal point two places: 123456 becomes 1234.56
 * and prints as "1,234.56", and -5 prints as "-0.05".
 */
internal fun historyBaht(value: Long): String =
    historyMoney.format(BigDecimal.valueOf(value).movePointLeft(2))

/**
 * Builds a new formatter on every call and pins it to Asia/Bangkok, so the shown time does not
 * depend on the device time zone; epochMs 0 prints as "01/01/1970 07:00".
 */
internal fun historyTime(epochMs: Long): String {
    val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("Asia/Bangkok")
    return formatter.format(Date(epochMs))
}

@Composable
fun LiveReceiptHistorySheet(
    records: List<WebReceiptHistoryRecord>,
    query: String,
    loading: Boolean,
    error: String?,
    totalRecords: Int,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onOpen: (WebReceiptHistoryRecord) -> Unit,
    onDismiss: () -> Unit,
) {
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Caps the content at 88% of the screen height, for example 704dp on an 800dp-tall screen.
    val maxHeight = LocalConfiguration.current.screenHeightDp.dp * 0.88f
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 27.dp, topEnd = 27.dp),
        containerColor = Color(0xFFF7FAFF),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = maxHeight)
                .navigationBarsPadding()
                .padding(horizontal = 14.dp, vertical = 8.dp)
        ) {
            Text("ประวัติใบเสร็จจริง", color = historyInk, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
            Text("ค้นหาเลขที่บิล/ลูกค้า ย้อนหลัง 30 วัน จากระบบ ZenleLix", color = Color(0xFF6D7F99), fontSize = 11.sp)
            Spacer(Modifier.height(9.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier.weight(1f),
                    label = { Text("เลขที่บิล") },
                    singleLine = true,
                )
                // The button is disabled while loading so a search cannot be fired again
                // mid-request, and its label becomes "..." meanwhile.
                Button(onClick = onSearch, enabled = !loading, modifier = Modifier.height(56.dp), shape = RoundedCornerShape(13.dp), colors = ButtonDefaults.buttonColors(containerColor = historyBlue)) { Text(if (loading) "..." else "ค้นหา") }
            }
            Spacer(Modifier.height(8.dp))
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color(0xFFEAF3FF), border = BorderStroke(1.dp, Color(0xFFD6E5FA))) {
                // The count comes from totalRecords, not records.size, so it can differ from the
                // number of rows listed.
                Text(if (loading) "กำลังโหลดประวัติ..." else "พบ $totalRecords บิลในช่วงข้อมูลที่อนุญาต", Modifier.padding(12.dp), color = historyInk, fontWeight = FontWeight.SemiBold)
            }
            // A null or blank error counts as no error and shows nothing.
            if (!error.isNullOrBlank()) Text(error, Modifier.padding(vertical = 8.dp), color = Color(0xFFB33E43), fontSize = 11.sp)
            Spacer(Modifier.height(5.dp))
            // The empty-state message appears only when not loading, with no records and no error;
            // otherwise the list is drawn, even when it is empty.
            if (!loading && records.isEmpty() && error.isNullOrBlank()) {
                Text("ไม่พบบิลที่ตรงกับเงื่อนไข", Modifier.padding(vertical = 20.dp), color = Color(0xFF6C7F9A))
            } else {
                // weight with fill = false lets the list take only the space it needs within the
                // height cap, which keeps the close button below it on screen.
                LazyColumn(Modifier.weight(1f, fill = false)) {
                    // LazyColumn keys must be unique, so two records with the same orderId would
                    // fail here.
                    items(records, key = { it.orderId }) { receipt ->
                        LiveReceiptHistoryItem(receipt, { onOpen(receipt) })
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // Closing with this button goes through the same onDismiss as swiping the sheet away
            // or tapping outside it.
            OutlinedButton(onClick = onDismiss, Modifier.fillMaxWidth().height(45.dp), shape = RoundedCornerShape(13.dp)) { Text("ปิด") }
        }
    }
}

/** One bill of the history: its number, time and payment, with its total; a tap opens it. */
@Composable
private fun LiveReceiptHistoryItem(record: WebReceiptHistoryRecord, onOpen: () -> Unit) {
    Surface(onClick = onOpen, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(14.dp), color = Color.White) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(record.orderNo, color = historyInk, fontWeight = FontWeight.Bold)
                Text(
                    historyTime(record.createdAtMs) + " · " + if ("bank_transfer" in record.paymentMethods) "เงินโอน" else "เงินสด",
                    color = Color(0xFF6D7F99), fontSize = 11.sp,
                )
            }
            // The total's value is read as hundredths, the same unit historyBaht expects.
            Text("฿" + historyBaht(record.receipt.total.value), color = historyBlue, fontWeight = FontWeight.ExtraBold)
        }
    }
}
