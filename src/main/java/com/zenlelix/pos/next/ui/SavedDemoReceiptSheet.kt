/*
 * Shows one stored demo sale as a receipt inside a modal bottom sheet, and leaves printing and
 * closing to the caller's two callbacks. Inside the sheet, the receipt card may shrink and only
 * its list of lines scrolls. ReceiptInfoRow lays out each label and value pair, and baht turns
 * every Satang amount into text.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.offline.DemoSaleReceipt
import com.zenlelix.pos.next.core.pos.Satang
import java.time.Instant

/**
 * Internal, unlike receiptMuted, so code elsewhere in the module can use it.
 */
internal val receiptInk = Color(0xFF172C50)
private val receiptMuted = Color(0xFF506078)

/**
 * Satang as baht with two decimals and US separators, without a currency sign: 6500 gives "65.00".
 */
internal fun baht(value: Satang): String = salesMoneyText(value.value)

/**
 * A saved sale's receipt in a bottom sheet: the store heading, the bill's details, its lines and
 * totals, with a print button and a close button. Printing is the caller's, through onPrint.
 */
@Composable
fun SavedDemoReceiptSheet(receipt: DemoSaleReceipt, onPrint: () -> Unit, onDismiss: () -> Unit) {
    // Skipping the partial state makes the sheet open fully expanded, and a drag down dismisses it
    // rather than stopping half way.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The cap is 88% of the screen height, so the buttons stay on screen under a long bill.
    val maxHeight = LocalConfiguration.current.screenHeightDp.dp * 0.88f
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 27.dp, topEnd = 27.dp),
        containerColor = Color(0xFFF7FAFF),
    ) {
        // The height cap is applied before the padding, and navigationBarsPadding keeps the
        // buttons clear of the system navigation bar.
        Column(Modifier.fillMaxWidth().heightIn(max = maxHeight).navigationBarsPadding().padding(horizontal = 14.dp, vertical = 8.dp)) {
            // weight with fill = false lets the card take at most the height left after the
            // spacers and buttons. It shrinks under a long bill but does not stretch under a short
            // one.
            Surface(Modifier.fillMaxWidth().weight(1f, fill = false), shape = RoundedCornerShape(18.dp), color = Color.White) {
                Column(Modifier.padding(16.dp)) {
                    Text(receipt.storeName, Modifier.fillMaxWidth(), color = receiptInk, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                    Text(receipt.branchName, Modifier.fillMaxWidth(), color = receiptMuted, fontSize = 11.sp, textAlign = TextAlign.Center)
                    // Address and phone rows are left out when null rather than shown empty.
                    receipt.companyAddress?.let { Text(it, Modifier.fillMaxWidth(), color = receiptMuted, fontSize = 10.sp, textAlign = TextAlign.Center) }
                    receipt.contactPhone?.let { Text("โทร $it", Modifier.fillMaxWidth(), color = receiptMuted, fontSize = 10.sp, textAlign = TextAlign.Center) }
                    HorizontalDivider(Modifier.padding(vertical = 9.dp), color = Color(0xFFEAF0FA))
                    ReceiptInfoRow("เลขที่บิล", receipt.orderNo)
                    // The stored epoch milliseconds are shown in the bangkok zone through
                    // receiptDateFormat, so the time does not follow the device's zone.
                    ReceiptInfoRow("วันที่", Instant.ofEpochMilli(receipt.createdAtMs).atZone(bangkok).format(receiptDateFormat))
                    ReceiptInfoRow("พนักงาน", receipt.cashierName)
                    ReceiptInfoRow("เครื่อง", receipt.deviceCode)
                    receipt.tableName?.let { ReceiptInfoRow("โต๊ะ", it) }
                    // A blank label, including one of spaces only, drops the row.
                    if (receipt.orderTypeLabel.isNotBlank()) ReceiptInfoRow("โหมด", receipt.orderTypeLabel)
                    HorizontalDivider(Modifier.padding(vertical = 9.dp), color = Color(0xFFEAF0FA))
                    // Only the lines scroll; the heading and totals stay in view.
                    LazyColumn(Modifier.weight(1f, fill = false)) {
                        // Lines are addressed by index, and SavedDemoReceiptLineContent reads the
                        // line from the list itself.
                        items(receipt.lines.size) { index -> SavedDemoReceiptLineContent(receipt.lines, index) }
                    }
                    HorizontalDivider(Modifier.padding(vertical = 9.dp), color = Color(0xFFEAF0FA))
                    // A null subtotal drops the row; a zero subtotal still shows as 0.00.
                    receipt.subtotal?.let { ReceiptInfoRow("รวมก่อนส่วนลด", baht(it)) }
                    // A discount shows only when above zero, with a leading minus: a discount of
                    // 1500 satang shows as -15.00.
                    if (receipt.discount > Satang.ZERO) ReceiptInfoRow("ส่วนลด", "-" + baht(receipt.discount))
                    // Only the net total carries the baht sign and the strong style.
                    ReceiptInfoRow("ยอดสุทธิ", "฿" + baht(receipt.total), true)
                    // Any method other than bank_transfer, including an unknown one, is labelled
                    // as cash.
                    ReceiptInfoRow(if (receipt.paymentMethod == "bank_transfer") "เงินโอน" else "เงินสด", baht(receipt.received))
                    // A transfer pays the exact total, so only cash shows change.
                    if (receipt.paymentMethod != "bank_transfer") ReceiptInfoRow("เงินทอน", baht(receipt.change))
                }
            }
            Spacer(Modifier.height(10.dp))
            Button(onClick = onPrint, Modifier.fillMaxWidth().height(47.dp), shape = RoundedCornerShape(13.dp), colors = ButtonDefaults.buttonColors(containerColor = salesBlue)) {
                Text("พิมพ์ใบเสร็จ", fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(6.dp))
            // Closing calls the same onDismiss as a swipe or a tap outside the sheet.
            OutlinedButton(onClick = onDismiss, Modifier.fillMaxWidth().height(45.dp), shape = RoundedCornerShape(13.dp)) { Text("ปิด") }
        }
    }
}

@Composable
private fun ReceiptInfoRow(label: String, value: String, strong: Boolean = false) {
    // Top alignment keeps label and value level when a long value wraps onto more lines.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        // The label takes all the width the value leaves, so the value sits flush right.
        Text(label, Modifier.weight(1f), color = receiptMuted, fontSize = if (strong) 14.sp else 12.sp, fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal)
        Text(value, color = receiptInk, fontSize = if (strong) 15.sp else 12.sp, fontWeight = if (strong) FontWeight.ExtraBold else FontWeight.SemiBold, textAlign = TextAlign.End)
    }
}
