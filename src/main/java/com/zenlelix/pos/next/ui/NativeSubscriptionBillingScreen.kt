/*
 * Shows the subscription billing screen for a POS session. It loads the subscription overview
 * through the client and lets an owner pick a package and billing interval, attach a payment slip
 * image, and send either a package request or a payment notice. All screen state is remembered
 * Compose state keyed by the session id and handed to private composables and to the shared submit
 * function. On success, submit clears the slip and bumps a retry counter, which restarts the load
 * effect so the new request appears. Helpers pick Thai, English or Lao text and format money with
 * a fixed two-decimal pattern.
 */
package com.zenlelix.pos.next.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSubscriptionOverview
import com.zenlelix.pos.next.core.webpos.WebSubscriptionPackage
import com.zenlelix.pos.next.core.webpos.WebSubscriptionReceipt
import com.zenlelix.pos.next.core.webpos.WebSubscriptionRequest
import com.zenlelix.pos.next.core.webpos.WebSubscriptionSlip
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Shared colour constants and the money formatter used by the native subscription billing screen.
internal val billingBlue = Color(0xFF176DED)
/**
 * Ink is used for headings and values, muted for labels and secondary lines, and blue for accents
 * and amounts.
 */
internal val billingInk = Color(0xFF172B4E)
internal val billingMuted = Color(0xFF71849B)

/**
 * US symbols fix the separators to a comma for grouping and a dot for decimals, whatever the
 * device locale. For example, 1234.5 becomes "1,234.50", and values with more than two decimals
 * are rounded by DecimalFormat's default half-even mode.
 */
private val billingMoney = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US))

// Subscription billing screen: holds the remembered state, loads the
// subscription overview and lays out the billing content inside a surface.
@Composable
fun NativeSubscriptionBillingScreen(
    client: WebPosClient,
    session: WebPosSession,
    onBack: () -> Unit,
    onTab: (String) -> Unit,
) {
    // The context is needed both by the slip picker callback and by the language state.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The selected UI language is read through tr(), so every translated string on the screen
    // follows this state.
    val language = NativeUiLanguage.state(context)
    // Every state below is remembered with session.id as key, so opening the screen for another
    // session starts from fresh values. The snapshot stays null until the first load succeeds.
    val snapshot = remember(session.id) { mutableStateOf<WebSubscriptionOverview?>(null) }
    // Starts true so the first frame shows only the header and spinner instead of an empty
    // overview.
    val loading = remember(session.id) { mutableStateOf(true) }
    // Set by submit while a request is in flight; it disables the buttons, the package cards and
    // the refresh action.
    val busy = remember(session.id) { mutableStateOf(false) }
    // The load effect is keyed on this counter. Submit bumps it after a success and the refresh
    // button bumps it by hand.
    val retryCount = remember(session.id) { mutableIntStateOf(0) }
    val error = remember(session.id) { mutableStateOf<String?>(null) }
    val notice = remember(session.id) { mutableStateOf<String?>(null) }
    // Holds the picked slip until a submit succeeds. The picker button shows its file name while
    // it is set.
    val slip = remember(session.id) { mutableStateOf<WebSubscriptionSlip?>(null) }
    // An empty string means no package is chosen. The load effect fills it only while it is blank,
    // so reloads keep a choice the user already made.
    val selectedPackage = remember(session.id) { mutableStateOf("") }
    // Only "monthly" and "yearly" are set by this screen. A pending request may copy in its own
    // interval string.
    val interval = remember(session.id) { mutableStateOf("monthly") }
    // GetContent returns the chosen content Uri, or null when the user backs out; onSlipPicked
    // ignores the null case.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri -> onSlipPicked(scope, slip, context, error, language, notice, uri) },
    )

    // Restarts when the client, the session id or retryCount changes, so bumping the counter
    // reloads.
    LaunchedEffect(client, session.id, retryCount.intValue) {
        // Set again on every restart, so a reload also hides the package list behind the spinner
        // until it finishes.
        loading.value = true
        try {
            // This is a suspending call. If the effect is cancelled by a key change or by leaving
            // the screen, the CancellationException is rethrown below so that a cancelled load is
            // never shown as an error.
            val overview = client.subscriptionOverview(session)
            setOverviewState(snapshot, overview)
            // Only the first open request in list order is used to seed the package and interval.
            val pending = overview.requests
                .firstOrNull { it.status == "pending" || it.status == "under_review" }
            // The initial package follows this fallback chain: the pending request's package, then
            // the current package, then the first listed package. If none exists, the empty string
            // leaves nothing selected and the submit button stays disabled.
            if (stateValue(selectedPackage).isBlank()) {
                setStringState(
                    selectedPackage,
                    pending?.packageId ?: overview.packageId ?: overview.packages.firstOrNull()?.id ?: "",
                )
            }
            // A pending request's interval overrides the user's choice on every load, so the chips
            // match the request that locks the selection.
            if (pending != null) {
                setStringState(interval, pending.billingInterval)
            } else if (overview.billingInterval in setOf("monthly", "yearly")) {
                setStringState(interval, overview.billingInterval)
            }
            // A successful load clears an error left over from an earlier failed load.
            error.value = null
        } catch (cause: CancellationException) {
            throw cause
        } catch (exception: Exception) {
            // Exceptions that are not API errors are reported with the code "network_error".
            val code = (exception as? WebPosApiException)?.code ?: "network_error"
            // An HTTP 403 gets a localized role message instead of the raw code.
            if ((exception as? WebPosApiException)?.status == 403) {
                error.value = tr(
                    language, "เมนูชำระแพ็กเกจสำหรับ Owner / Manager เท่านั้น", "Package billing is available to Owner / Manager only",
                    "ເມນູຊຳລະແພັກເກດສຳລັບ Owner / Manager ເທົ່ານັ້ນ",
                )
            } else {
                error.value = "โหลดข้อมูลแพ็กเกจไม่สำเร็จ: $code"
            }
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner never stays on.
            loading.value = false
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The large bottom padding leaves room for the bottom menu, which is drawn over the
            // list at the bottom edge.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(horizontal = 14.dp)
                    .padding(top = 8.dp, bottom = 112.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The back button only calls onBack; it does not touch any of the screen
                        // state.
                        TextButton(onClick = onBack, content = lambda_543456217)
                        Column(Modifier.weight(1f)) {
                            Text(nativeUiText("billing.title", "ชำระแพ็กเกจ"), color = billingInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                            Text(nativeUiText("billing.subtitle", "ระบบ Billing เดียวกับ ZenleLix และ IT"), color = billingMuted, fontSize = 10.sp)
                        }
                    }
                }
                // The error and the notice can both be shown at once, with the error first.
                error.value?.let { item { BillingMessage(it, true) } }
                notice.value?.let { item { BillingMessage(it, false) } }
                // While loading, only the header, messages and a spinner are shown, even if an older
                // overview is still held.
                if (loading.value) {
                    // Returning from the LazyColumn content lambda stops adding items for this
                    // composition.
                    item(content = lambda_203003431)
                    return@LazyColumn
                }
                // If loading has finished with no snapshot, for example after a failed first load,
                // only the header and the error message remain.
                val data = snapshot.value ?: return@LazyColumn
                // A request counts as open while its status is "pending" or "under_review". While
                // one exists, packages and the interval cannot be changed.
                val pendingRequest = data.requests.firstOrNull { it.status == "pending" || it.status == "under_review" }
                // This is null when the selected id is not among the listed packages. In that case
                // the yearly chip is disabled and the submit click does nothing.
                val chosen = data.packages.firstOrNull { it.id == selectedPackage.value }
                // Only an exact "owner" role may send requests.
                val isOwner = session.role == "owner"
                // This gates the package card clicks and the interval chips, so a non-owner, an
                // open request or a running submit all freeze the selection.
                val selectable = isOwner && pendingRequest == null && !busy.value

                item {
                    Surface(shape = RoundedCornerShape(18.dp), color = Color.White, shadowElevation = 1.dp) {
                        Column(Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                Column(Modifier.weight(1f)) {
                                    Text(nativeUiText("billing.current", "แพ็กเกจปัจจุบัน"), color = billingMuted, fontSize = 10.sp)
                                    Text(data.packageName, color = billingInk, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                                }
                                // The badge colour and text switch together on itConnected: green
                                // for connected, amber with "IT offline" otherwise.
                                Surface(shape = RoundedCornerShape(20.dp), color = if (data.itConnected) Color(0xFFE8F7EF) else Color(0xFFFFF3DD)) {
                                    Text(
                                        if (data.itConnected) nativeUiText("billing.it_connected", "เชื่อมต่อ IT") else "IT offline",
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                        color = if (data.itConnected) Color(0xFF198754) else Color(0xFF9B6518), fontSize = 9.sp, fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                            BillingMetric(nativeUiText("billing.status", "สถานะการใช้งาน"), data.contractStatus)
                            // A missing amount or day count shows a dash instead of a number.
                            BillingMetric(tr(language, "ค่าบริการต่อรอบ", "Price per cycle", "ຄ່າບໍລິການຕໍ່ຮອບ"), data.amountPerCycle?.let { moneyText(it, data.currency) } ?: "—")
                            BillingMetric(tr(language, "วันคงเหลือ", "Days remaining", "ວັນຄົງເຫຼືອ"), data.daysRemaining?.toString() ?: "—")
                        }
                    }
                }
                // The due card appears only when the overview carries a due block, and it is
                // tinted red when access is locked.
                data.due?.let { due ->
                    item {
                        Surface(shape = RoundedCornerShape(18.dp), color = if (due.accessLocked) Color(0xFFFFEEEE) else Color(0xFFEAF3FF)) {
                            Column(Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(nativeUiText("billing.due", "ยอดที่ต้องชำระ"), color = billingInk, fontWeight = FontWeight.ExtraBold)
                                // A positive outstanding balance wins over the nominal amount. For
                                // example, outstanding 0 and amountDue 990 in THB shows "฿990.00".
                                Text(moneyText(if (due.outstanding > 0) due.outstanding else due.amountDue, due.currency), color = billingBlue, fontSize = 25.sp, fontWeight = FontWeight.Black)
                                Text("สถานะ: ${due.status}", color = billingMuted, fontSize = 10.sp)
                                due.dueAt?.let { Text(tr(language, "ครบกำหนด $it", "Due $it", "ຄົບກຳນົດ $it"), color = billingMuted, fontSize = 10.sp) }
                                // The same supportRequired flag also disables the payment button.
                                if (due.supportRequired) Text("รอบนี้ต้องให้ IT / Support ตรวจสอบก่อนชำระ", color = Color(0xFF9B6518), fontSize = 10.sp)
                            }
                        }
                    }
                }
                item { Text(tr(language, "เลือกแพ็กเกจ", "Choose package", "ເລືອກແພັກເກດ"), color = billingInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold) }
                // Yearly needs a yearly price on the chosen package.
                item { intervalChips(pendingRequest, interval, selectable, chosen) }
                // Package ids are used as lazy-list keys, so they must be unique within the list.
                items(data.packages.size, key = { "package-${data.packages[it].id}" }) { index ->
                    val item = data.packages[index]
                    val selected = selectedPackage.value == item.id
                    // Every card shows the price for the currently chosen interval, not only the
                    // selected card.
                    val price = if (interval.value == "yearly") item.yearlyPrice else item.monthlyPrice
                    Surface(shape = RoundedCornerShape(16.dp), color = Color.White, border = if (selected) BorderStroke(2.dp, billingBlue) else BorderStroke(1.dp, Color(0xFFE4EAF3)), shadowElevation = if (selected) 2.dp else 0.dp) {
                        // clickable comes before padding so the whole card, padding included,
                        // reacts to taps. It is disabled whenever selection is frozen.
                        Column(Modifier.fillMaxWidth().clickable(enabled = selectable) { setStringState(selectedPackage, item.id) }.padding(15.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            Text(item.name, color = billingInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                            // A contact-sales package, or a missing or zero price, shows no amount.
                            Text(
                                if (item.contactSales) tr(language, "ติดต่อฝ่ายขาย", "Contact sales", "ຕິດຕໍ່ຝ່າຍຂາຍ") else if (price == null || price <= 0.0) "—" else moneyText(price, data.currency),
                                color = billingBlue, fontSize = 22.sp, fontWeight = FontWeight.Black,
                            )
                            // listOfNotNull drops limits that are not set. For example,
                            // maxBranches 3 with maxUsers 10 and no device limit gives "• 3
                            // branches · 10 users" in English.
                            val limits = listOfNotNull(
                                item.maxBranches?.let { tr(language, "สาขา $it", "$it branches", "ສາຂາ $it") },
                                item.maxDevices?.let { tr(language, "เครื่อง $it", "$it devices", "ເຄື່ອງ $it") },
                                item.maxUsers?.let { tr(language, "ผู้ใช้ $it", "$it users", "ຜູ້ໃຊ້ $it") },
                            )
                            if (limits.isNotEmpty()) Text("• ${limits.joinToString(" · ")}", color = billingMuted, fontSize = 9.sp)
                        }
                    }
                }
                // This banner explains why selection is locked while a request awaits review.
                pendingRequest?.let { pending ->
                    item {
                        BillingMessage(
                            tr(
                                language,
                                "มีคำขอ ${pending.packageName} (${pending.billingInterval}) รอตรวจสอบอยู่",
                                "Request for ${pending.packageName} (${pending.billingInterval}) is waiting for review",
                                "ມີຄຳຂໍ ${pending.packageName} (${pending.billingInterval}) ລໍຖ້າກວດສອບ",
                            ),
                            false,
                        )
                    }
                }
                // Only owners can request a package change; demo stores get no request or payment
                // actions.
                if (!isOwner) {
                    // Non-owners get a fixed item in place of the action buttons.
                    item(content = lambda_1337175678)
                } else if (!data.internalDemo) {
                    // The buttons appear in the order request, pick slip, then pay. All of them
                    // share the busy flag, so only one action runs at a time.
                    item { submitButton(pendingRequest, chosen, busy, error, notice, scope, client, session, language, slip, retryCount, interval, selectedPackage) }
                    item { slipPickerButton(launcher, busy, slip) }
                    item { paymentButton(pendingRequest, data, slip, busy, error, notice, scope, client, session, language, retryCount, selectedPackage, interval) }
                }
                // The issuer's blank bank fields are hidden; only its name is always shown.
                item {
                    Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            Text(nativeUiText("billing.bank", "บัญชีรับเงินบริษัท"), color = billingInk, fontWeight = FontWeight.ExtraBold)
                            Text(data.issuer.name, color = billingInk, fontSize = 11.sp)
                            if (data.issuer.bankName.isNotBlank()) Text(data.issuer.bankName, color = billingMuted, fontSize = 10.sp)
                            if (data.issuer.accountName.isNotBlank()) Text(data.issuer.accountName, color = billingMuted, fontSize = 10.sp)
                            // The account number and PromptPay id are highlighted in blue and
                            // bold, since they are what a payer copies.
                            if (data.issuer.accountNumber.isNotBlank()) Text("เลขบัญชี ${data.issuer.accountNumber}", color = billingBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            if (data.issuer.promptPayId.isNotBlank()) Text("PromptPay ${data.issuer.promptPayId}", color = billingBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(nativeUiText("billing.history", "ประวัติคำขอ"), color = billingInk, fontWeight = FontWeight.ExtraBold)
                        // Manual refresh reuses the retry counter to restart the load effect. It
                        // is disabled while a submit is running.
                        TextButton(onClick = { setIntState(retryCount, retryCount.intValue + 1) }, enabled = !busy.value, content = lambda_620908610)
                    }
                }
                // Only the first ten requests are listed. The "req-" prefix keeps these keys apart
                // from receipt keys with the same id, since both sections share one lazy list.
                if (data.requests.isEmpty()) item(content = lambda_1618049671) else items(data.requests.take(10).size, key = { "req-${data.requests[it].id}" }) { index ->
                    val request1 = data.requests[index]
                    Surface(shape = RoundedCornerShape(14.dp), color = Color.White) {
                        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(request1.packageName, color = billingInk, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                // Open statuses are shown in amber and every other status in
                                // green.
                                Text(request1.status, color = if (request1.status == "pending" || request1.status == "under_review") Color(0xFF9B6518) else Color(0xFF198754), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                            // Request amounts use the overview currency.
                            Text(
                                "${(request1.amount ?: request1.expectedAmount)?.let { moneyText(it, data.currency) } ?: "—"} • ${request1.billingInterval} • ${request1.kind}" +
                                    if (request1.hasEvidence) " • ${tr(language, "แนบสลิปแล้ว", "slip attached", "ແນບສະລິບແລ້ວ")}" else "",
                                color = billingMuted, fontSize = 10.sp, maxLines = 2,
                            )
                            // submittedAt is shown as the string it arrives as, with no
                            // formatting.
                            Text(request1.submittedAt, color = billingMuted, fontSize = 9.sp)
                        }
                    }
                }
                item(content = lambda_2079266658)
                // At most ten receipts are shown, each in its own currency.
                if (data.receipts.isEmpty()) item(content = lambda_554861062) else items(data.receipts.take(10).size, key = { "receipt-${data.receipts[it].id}" }) { index ->
                    ReceiptItem(data.receipts[index])
                }
            }
            // The menu is aligned to the bottom of the Box and drawn over the list, with "history"
            // marked as the active tab.
            HomeBottomMenu(Modifier.align(Alignment.BottomCenter), "history", onTab)
        }
    }
}

/**
 * Wraps a receipt's details in a white rounded card for the receipt list.
 */
@Composable
private fun LazyItemScope.ReceiptItem(receipt: WebSubscriptionReceipt) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
    ) {
        ReceiptCardContent(receipt)
    }
}

/** The receipt's number, package and interval, then its amount in its own currency and when it was issued. */
@Composable
private fun ReceiptCardContent(receipt: WebSubscriptionReceipt) {
    // Both lines are built from the receipt alone, so they do not depend on the overview currency.
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("${receipt.number} • ${receipt.packageName} (${receipt.billingInterval})", color = billingInk, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text("${moneyText(receipt.amount, receipt.currency)} • ${receipt.issuedAt}", color = Color(0xFF198754), fontSize = 10.sp)
    }
}

// Billing interval chips, the submit button, the slip picker button, and the pay button with its
// action, written as private composables that the screen calls.

@Composable
private fun LazyItemScope.intervalChips(
    pending: WebSubscriptionRequest?,
    billingState: MutableState<String>,
    packagesEnabled: Boolean,
    selectedPackage: WebSubscriptionPackage?,
) {
    // Two chips set the interval state directly. Both are disabled while a request is pending or
    // selection is frozen, and the yearly chip also needs a yearlyPrice on the chosen package.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FilterChip(
            selected = stateValue(billingState) == "monthly",
            onClick = {
                if (pending == null) {
                    setStringState(billingState, "monthly")
                }
            },
            label = lambda_1825993034,
            enabled = pending == null && packagesEnabled,
        )
        FilterChip(
            selected = stateValue(billingState) == "yearly",
            onClick = {
                if (pending == null) {
                    setStringState(billingState, "yearly")
                }
            },
            label = lambda_391915155,
            enabled = pending == null && packagesEnabled && selectedPackage?.yearlyPrice != null,
        )
    }
}

/**
 * Sends a package request for the chosen package, with no slip attached.
 */
@Composable
private fun LazyItemScope.submitButton(
    pending: WebSubscriptionRequest?,
    selectedPackage: WebSubscriptionPackage?,
    submitting: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    client: WebPosClient,
    session: WebPosSession,
    language: State<String>,
    selectedSlip: MutableState<WebSubscriptionSlip?>,
    retryCount: MutableIntState,
    selectedBilling: MutableState<String>,
    selectedPackageId: MutableState<String>,
) {
    Button(
        modifier = Modifier.fillMaxWidth(),
        enabled = !submitting.value &&
            pending == null &&
            stateValue(selectedPackageId).isNotBlank(),
        colors = ButtonDefaults.buttonColors(
            containerColor = billingBlue,
        ),
        onClick = onClick@{
            // The button may be enabled while the chosen package is missing from the list, because
            // only the id is checked; the click then returns early.
            val selected = selectedPackage ?: return@onClick
            // A contact-sales package sends a custom quote request; any other package sends a
            // renewal intent.
            val intent = if (selected.contactSales) {
                "custom_quote_request"
            } else {
                "renewal_intent"
            }
            // Each click gets a new random request key. For contact-sales packages the interval is
            // forced to "monthly" whatever chip is selected.
            submit(
                scope,
                submitting,
                error,
                message,
                client,
                session,
                language,
                selectedSlip,
                retryCount,
                intent,
                UUID.randomUUID().toString(),
                selected.id,
                if (selected.contactSales) {
                    "monthly"
                } else {
                    stateValue(selectedBilling)
                },
                null,
            )
        },
        content = lambda_884957083,
    )
}

/**
 * Opens the system content picker and shows the picked slip's file name once one is held.
 */
@Composable
private fun LazyItemScope.slipPickerButton(
    picker: ManagedActivityResultLauncher<String, *>,
    submitting: MutableState<Boolean>,
    selectedSlip: MutableState<WebSubscriptionSlip?>,
) {
    OutlinedButton(
        modifier = Modifier.fillMaxWidth(),
        onClick = { picker.launch("image/*") },
        enabled = !submitting.value,
    ) {
        Text(
            selectedSlip.value?.let { "✓ ${it.fileName}" }
                ?: nativeUiText("billing.select_slip", "เลือกสลิปชำระเงิน"),
        )
    }
}

/**
 * Sends a payment notice carrying the picked slip. It targets the pending request's package and
 * interval when one exists, and otherwise the current selection.
 */
@Composable
private fun LazyItemScope.paymentButton(
    pending: WebSubscriptionRequest?,
    current: WebSubscriptionOverview,
    selectedSlip: MutableState<WebSubscriptionSlip?>,
    submitting: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    client: WebPosClient,
    session: WebPosSession,
    language: State<String>,
    retryCount: MutableIntState,
    selectedPackageId: MutableState<String>,
    selectedBilling: MutableState<String>,
) {
    // A pending request locks both the package and the interval, so the payment always matches
    // that request.
    val packageId = pending?.packageId ?: stateValue(selectedPackageId)
    val billingInterval =
        pending?.billingInterval ?: stateValue(selectedBilling)
    val due = current.due
    // Self-service payment may be blocked, except to attach evidence to a pending request.
    val renewalAllowed = due == null ||
        due.selfServicePaymentAllowed ||
        (pending != null && !pending.hasEvidence)
    // Payment needs a picked slip, a package id, no support hold and renewalAllowed, and no submit
    // may be running.
    Button(
        modifier = Modifier.fillMaxWidth(),
        enabled = !submitting.value &&
            selectedSlip.value != null &&
            packageId.isNotBlank() &&
            due?.supportRequired != true &&
            renewalAllowed,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF1AA36F),
        ),
        onClick = action@{
            // The slip is re-read at click time, so the value sent is the one held when the user
            // taps.
            val slip = selectedSlip.value ?: return@action
            // Reusing the pending request's id as the request key ties the slip to that request;
            // without one, a new random key is used.
            submit(
                scope,
                submitting,
                error,
                message,
                client,
                session,
                language,
                selectedSlip,
                retryCount,
                "payment_notice",
                pending?.id ?: UUID.randomUUID().toString(),
                packageId,
                billingInterval,
                slip,
            )
        },
        content = lambda_859277011,
    )
}

/**
 * Reads the language state inside composition, so callers recompose when the language changes.
 */
internal fun tr(state: State<String>, th: String, en: String, lo: String): String {
    return nativeBillingText(stateValue(state), th, en, lo)
}

/**
 * Handles the picker result. A null Uri means the user cancelled, and nothing changes.
 */
private fun onSlipPicked(
    scope: CoroutineScope,
    slipState: MutableState<WebSubscriptionSlip?>,
    context: Context,
    errorState: MutableState<String?>,
    language: State<String>,
    noticeState: MutableState<String?>,
    uri: Uri?,
) {
    if (uri == null) return
    // Runs in the screen's coroutine scope, so the work is cancelled when the screen leaves
    // composition.
    scope.launch { pickSubscriptionSlip(context, uri, slipState, errorState, noticeState, language) }
}

// Ignored while a previous request is still running.
private fun submit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    errorState: MutableState<String?>,
    noticeState: MutableState<String?>,
    client: WebPosClient,
    session: WebPosSession,
    language: State<String>,
    slipState: MutableState<WebSubscriptionSlip?>,
    refresh: MutableIntState,
    kind: String,
    requestKey: String,
    packageId: String?,
    billing: String?,
    slip: WebSubscriptionSlip?,
) {
    // The check and set happen synchronously in the click handler before launching, so a quick
    // second tap cannot start a second request.
    if (busy.value) return
    busy.value = true
    // Old messages are cleared up front, so the result shown belongs only to this attempt.
    errorState.value = null
    noticeState.value = null
    scope.launch {
        try {
            val result = client.submitSubscriptionRequest(
                session = session,
                requestKey = requestKey,
                requestKind = kind,
                packageId = packageId,
                billingInterval = billing,
                slip = slip,
            )
            // Provisional access is checked first, so it wins even for a payment notice. Otherwise
            // the message depends on the request kind.
            val message = when {
                result.provisionalAccessGranted -> tr(
                    language,
                    "ตรวจสลิปผ่านและเปิดสิทธิ์ชั่วคราวแล้ว · รอ IT ยืนยันยอดเงินจริง",
                    "Slip verified; provisional access granted while IT confirms settlement",
                    "ກວດສະລິບຜ່ານ ແລະເປີດສິດຊົ່ວຄາວ · ລໍຖ້າ IT ຢືນຢັນ",
                )
                kind == "payment_notice" -> tr(
                    language,
                    "ส่งสลิปให้ IT ตรวจสอบแล้ว",
                    "Payment slip sent to IT for review",
                    "ສົ່ງສະລິບໃຫ້ IT ກວດສອບແລ້ວ",
                )
                else -> tr(
                    language,
                    "ส่งคำขอแพ็กเกจแล้ว",
                    "Package request submitted",
                    "ສົ່ງຄຳຂໍແພັກເກດແລ້ວ",
                )
            }
            noticeState.value = message
            // Clearing the slip forces a fresh pick before the next payment notice.
            slipState.value = null
            // Bumped only on success, so the overview reloads with the new request.
            setIntState(refresh, refresh.intValue + 1)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { // Any failure surfaces as a mapped billing error message.
            // A non-API exception reaches billingError as null, which yields the generic message
            // with "network_error".
            errorState.value = billingError(e as? WebPosApiException)
        } finally {
            // Released on every outcome, which re-enables the buttons.
            busy.value = false
        }
    }
}

/**
 * A label on the left and a bold value on the right, spread across the full width.
 */
@Composable
internal fun BillingMetric(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = billingMuted, fontSize = 10.sp)
        Text(
            value,
            color = billingInk,
            fontSize = 11.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
        )
    }
}

/**
 * The error flag picks a red or a green tint for both the background and the text.
 */
@Composable
internal fun BillingMessage(message: String, error: Boolean) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = if (error) Color(0xFFFFEEEE) else Color(0xFFE9F8EF),
    ) {
        Text(
            message,
            modifier = Modifier.padding(12.dp),
            color = if (error) Color(0xFFB13F4C) else Color(0xFF197447),
            fontSize = 10.sp,
        )
    }
}

/**
 * Centres the message in a fixed 72 dp box, so empty sections keep a steady height.
 */
@Composable
internal fun BillingEmpty(message: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(72.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(message, color = billingMuted, fontSize = 10.sp)
    }
}

/**
 * Any language other than "en" or "lo", including an unknown one, falls back to Thai.
 */
private fun nativeBillingText(language: String, th: String, en: String, lo: String): String =
    when (language) {
        "en" -> en
        "lo" -> lo
        else -> th
    }

/**
 * THB gets the baht sign with no space, and any other currency gets its code followed by a space.
 * For example, 1500.0 in "USD" gives "USD 1,500.00".
 */
internal fun moneyText(value: Double, currency: String): String {
    val prefix = if (currency == "THB") "฿" else "$currency "
    return prefix + billingMoney.format(value)
}

/**
 * Known API codes map to fixed Thai messages. A null exception or an unknown code gives a generic
 * message that ends with the code, or with "network_error" when there is no exception.
 */
private fun billingError(api: WebPosApiException?): String =
    when (api?.code) {
        "package_unavailable" -> "แพ็กเกจนี้ไม่พร้อมใช้งาน"
        "custom_requires_it_agreement" -> "แพ็กเกจ CUSTOM ต้องให้ IT ตกลงเงื่อนไขก่อน"
        "open_request_exists" -> "มีคำขอเดิมรอตรวจสอบอยู่ กรุณาใช้รายการเดิม"
        "renewal_selection_locked" -> "คำขอเดิมล็อกแพ็กเกจ/รอบบิลไว้แล้ว"
        "owner_required", "forbidden" -> "เฉพาะ Owner เท่านั้นที่ส่งคำขอแพ็กเกจได้"
        "subscription_self_service_locked", "subscription_support_required" -> "รอบนี้ต้องติดต่อ Support / IT เพื่อดำเนินการ"
        "slip_upload_failed" -> "อัปโหลดสลิปไม่สำเร็จ กรุณาลองอีกครั้ง"
        "slip_required" -> "กรุณาแนบสลิป JPG, PNG หรือ WebP ขนาดไม่เกิน 4 MB"
        else -> "ดำเนินการแพ็กเกจไม่สำเร็จ: ${api?.code ?: "network_error"}"
    }

/**
 * These small helpers read or write one state value each and have no other effect.
 */
private fun stateValue(state: androidx.compose.runtime.State<String>): String = state.value

private fun setStringState(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun setIntState(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

private fun setOverviewState(
    state: androidx.compose.runtime.MutableState<WebSubscriptionOverview?>,
    value: WebSubscriptionOverview?,
) {
    state.value = value
}
