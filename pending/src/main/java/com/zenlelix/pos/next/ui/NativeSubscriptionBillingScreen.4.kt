package com.zenlelix.pos.next.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSubscriptionOverview
import com.zenlelix.pos.next.core.webpos.WebSubscriptionRequest
import kotlinx.coroutines.CoroutineScope

internal val billingInk = androidx.compose.ui.graphics.Color(0xFF172B4E)
internal val billingMuted = androidx.compose.ui.graphics.Color(0xFF71849B)
internal val billingBlue = androidx.compose.ui.graphics.Color(0xFF176DED)

/**
 * Adds the billing screen rows to a lazy list. It reads and writes the shared states passed in, so
 * callers keep them across recompositions. Only the header and any messages render until an
 * overview is loaded.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.billingItems(
    onBack: () -> Unit,
    errorState: MutableState<String?>,
    successState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    overviewState: MutableState<WebSubscriptionOverview?>,
    session: WebPosSession,
    selectedPackageState: MutableState<String?>,
    languageState: androidx.compose.runtime.State<String>,
    busyState: MutableState<Boolean>,
    pendingActionState: MutableState<WebSubscriptionRequest?>,
    scope: CoroutineScope,
    client: WebPosClient,
    slipState: MutableState<String?>,
    refreshState: MutableIntState,
    launcher: ManagedActivityResultLauncher<*, *>
) {
    item { Row(verticalAlignment = Alignment.CenterVertically) { TextButton(onClick = onBack) { Text("Back") }; Column(Modifier.weight(1f)) { Text(nativeUiText("billing.title", "ชำระแพ็กเกจ"), color = billingInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold); Text(nativeUiText("billing.subtitle", "ระบบ Billing เดียวกับ ZenleLix และ IT"), color = billingMuted, fontSize = 10.sp) } } }
    // The `?: ""` is needed because a MutableState value cannot be smart-cast after the null
    // check.
    if (errorState.value != null) item { BillingMessage(errorState.value ?: "", true) }
    if (successState.value != null) item { BillingMessage(successState.value ?: "", false) }
    // While loading, only the header, messages and a spinner are shown. The rest of the list is
    // skipped even if an older overview is still held.
    if (loadingState.value) { item { CircularProgressIndicator() }; return }
    val data = overviewState.value ?: return
    // A request counts as open while its status is "pending" or "under_review". The same pair
    // drives the history colouring below. While one exists, package cards cannot be selected.
    val pendingRequest = data.requests.firstOrNull { it.status == "pending" || it.status == "under_review" }
    // This is null when nothing is selected or the selected id is no longer in the package list.
    val selectedPackage = data.packages.firstOrNull { it.id == selectedPackageState.value }
    // Only an exact "owner" role matches. Any other value, including different casing, is treated
    // as a non-owner.
    val isOwner = session.role == "owner"

    // A null price or day count shows "—" rather than zero.
    item { Surface(shape = RoundedCornerShape(18.dp), color = Color.White, shadowElevation = 1.dp) { Column(Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Column(Modifier.weight(1f)) { Text(nativeUiText("billing.current", "แพ็กเกจปัจจุบัน"), color = billingMuted, fontSize = 10.sp); Text(data.packageName, color = billingInk, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold) }; Surface(shape = RoundedCornerShape(20.dp), color = if (data.itConnected) Color(0xFFE8F7EF) else Color(0xFFFFF3DD)) { Text(if (data.itConnected) nativeUiText("billing.it_connected", "เชื่อมต่อ IT") else "IT offline", modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), color = if (data.itConnected) Color(0xFF198754) else Color(0xFF9B6518), fontSize = 9.sp, fontWeight = FontWeight.Bold) } }; BillingMetric(nativeUiText("billing.status", "สถานะการใช้งาน"), data.contractStatus); BillingMetric(tr(languageState, "ค่าบริการต่อรอบ", "Price per cycle", "ຄ່າບໍລິການຕໍ່ຮອບ"), data.amountPerCycle?.let { moneyText(it, data.currency) } ?: "—"); BillingMetric(tr(languageState, "วันคงเหลือ", "Days remaining", "ວັນຄົງເຫຼືອ"), data.daysRemaining?.toString() ?: "—") } } }
    // The outstanding balance is shown when it is positive. Otherwise the full amount due for the
    // cycle is shown.
    data.due?.let { due -> item { Surface(shape = RoundedCornerShape(18.dp), color = if (due.accessLocked) Color(0xFFFFEEEE) else Color(0xFFEAF3FF)) { Column(Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { Text(nativeUiText("billing.due", "ยอดที่ต้องชำระ"), color = billingInk, fontWeight = FontWeight.ExtraBold); Text(moneyText(if (due.outstanding > 0) due.outstanding else due.amountDue, due.currency), color = billingBlue, fontSize = 25.sp, fontWeight = FontWeight.Black); Text("สถานะ: ${due.status}", color = billingMuted, fontSize = 10.sp); if (due.supportRequired) Text("รอบนี้ต้องให้ IT / Support ตรวจสอบก่อนชำระ", color = Color(0xFF9B6518), fontSize = 10.sp) } } } }
    item { Text(tr(languageState, "เลือกแพ็กเกจ", "Choose package", "ເລືອກແພັກເກດ"), color = billingInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold) }
    // Package ids are used as lazy-list keys, so they must be unique within the list or Compose
    // throws.
    items(data.packages.size, key = { data.packages[it].id }) { index ->
        val item = data.packages[index]
        val selected = selectedPackageState.value == item.id
        Surface(shape = RoundedCornerShape(16.dp), color = Color.White, border = if (selected) BorderStroke(2.dp, billingBlue) else BorderStroke(1.dp, Color(0xFFE4EAF3)), shadowElevation = if (selected) 2.dp else 0.dp) {
            // Selection is allowed only for the owner, with no open request, and while no action
            // is busy.
            Column(Modifier.fillMaxWidth().clickable(enabled = isOwner && pendingRequest == null && !busyState.value) { selectedPackageState.value = item.id }.padding(15.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(item.name, color = billingInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                // A zero or negative amount is shown as "—" instead of a price.
                Text(if (item.amount <= 0.0) "—" else moneyText(item.amount, item.currency), color = billingBlue, fontSize = 22.sp, fontWeight = FontWeight.Black)
                if (item.description.isNotBlank()) Text(item.description, color = billingInk, fontSize = 10.sp)
                // At most three features are listed per package.
                item.features.take(3).forEach { Text("• $it", color = billingMuted, fontSize = 9.sp) }
            }
        }
    }
    item { BillingSelectedPackageSummary(pendingRequest, pendingActionState, isOwner, selectedPackage) }
    // Only owners can request a package change; demo accounts get no request or payment actions.
    if (!isOwner) {
        item { Text("Only the shop owner can change the package", color = billingMuted, fontSize = 10.sp) }
    } else if (!data.internalDemo) {
        item { BillingRequestActions(pendingRequest, selectedPackage, busyState, errorState, successState, scope, client, session, languageState, slipState, refreshState, pendingActionState, selectedPackageState) }
        item { BillingSlipPicker(launcher, busyState, slipState) }
        item { BillingPaymentSubmit(pendingRequest, data, slipState, busyState, errorState, successState, scope, client, session, languageState, refreshState, selectedPackageState, pendingActionState) }
    }
    item {
        Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(nativeUiText("billing.bank", "บัญชีรับเงินบริษัท"), color = billingInk, fontWeight = FontWeight.ExtraBold)
                Text(data.issuer.name, color = billingInk, fontSize = 11.sp)
                if (data.issuer.bankName.isNotBlank()) Text(data.issuer.bankName, color = billingMuted, fontSize = 10.sp)
                if (data.issuer.accountName.isNotBlank()) Text(data.issuer.accountName, color = billingMuted, fontSize = 10.sp)
                if (data.issuer.accountNumber.isNotBlank()) Text("เลขบัญชี ${data.issuer.accountNumber}", color = billingBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                if (data.issuer.promptPayId.isNotBlank()) Text("PromptPay ${data.issuer.promptPayId}", color = billingBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
    item {
        // Refresh only increments the counter. It is disabled while an action is busy.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Text(nativeUiText("billing.history", "ประวัติคำขอ"), color = billingInk, fontWeight = FontWeight.ExtraBold); TextButton(onClick = { refreshState.intValue++ }, enabled = !busyState.value) { Text("Refresh") } }
    }
    // Only the first ten requests are listed. Indexing the full list is in range because the count
    // comes from take(10). The "req-" prefix keeps these keys from matching receipt keys with the
    // same id, since both sections share one lazy list.
    if (data.requests.isEmpty()) item { Text(nativeUiText("billing.no_requests", "ยังไม่มีคำขอและใบเสร็จ"), color = billingMuted, fontSize = 10.sp) } else items(data.requests.take(10).size, key = { "req-${data.requests[it].id}" }) { index ->
        val request1 = data.requests[index]
        Surface(shape = RoundedCornerShape(14.dp), color = Color.White) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text(request1.packageName, color = billingInk, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)); Text(request1.status, color = if (request1.status == "pending" || request1.status == "under_review") Color(0xFF9B6518) else Color(0xFF198754), fontSize = 10.sp, fontWeight = FontWeight.Bold) }
                // Request amounts use the overview currency, while receipts below use their own
                // currency.
                Text("${moneyText(request1.amount, data.currency)} • ${request1.sourceLabel}", color = billingMuted, fontSize = 10.sp, maxLines = 2)
                Text(request1.createdAt, color = billingMuted, fontSize = 9.sp)
                if (request1.reviewerNote.isNotBlank()) Text("หมายเหตุ: ${request1.reviewerNote}", color = billingMuted, fontSize = 10.sp)
            }
        }
    }
    item {
        Text(nativeUiText("billing.history_receipts", "ประวัติใบเสร็จ"), color = billingInk, fontWeight = FontWeight.ExtraBold)
    }
    // At most ten receipts are shown. Their keys carry a "receipt-" prefix for the same reason as
    // requests.
    if (data.receipts.isEmpty()) item { Text(nativeUiText("billing.no_receipts", "ยังไม่มีใบเสร็จ"), color = billingMuted, fontSize = 10.sp) } else items(data.receipts.take(10).size, key = { "receipt-${data.receipts[it].id}" }) { index ->
        val item = data.receipts[index]
        Text("${moneyText(item.amount, item.currency)} • ${item.issuedAt} • ${item.identifier}", color = Color(0xFF198754), fontSize = 10.sp)
    }
}
