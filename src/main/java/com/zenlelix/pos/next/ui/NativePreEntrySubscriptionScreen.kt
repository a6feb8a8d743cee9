/*
 * Gates entry to the POS behind a subscription payment. The lock dialog appears only for
 * subscription-type denials and offers a route to payment or back. The payment screen loads
 * checkout details through loadCheckout into shared MutableState holders and shows the price and
 * the receiving account. It lets the cashier pick a slip image and submit it. Meanwhile it polls
 * the entry device list every five seconds and calls onUnlocked once entry is allowed. The same
 * holders are passed by reference into the suspend helpers, so their writes recompose the screen
 * directly.
 */
package com.zenlelix.pos.next.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import com.zenlelix.pos.next.core.webpos.WebCashierDevices
import com.zenlelix.pos.next.core.webpos.WebEntryAccessDenial
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPreEntryCheckout
import com.zenlelix.pos.next.core.webpos.WebSubscriptionSlip
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fixed US symbols give comma grouping and a dot decimal whatever the device locale, always with
 * two decimals, so 1234.5 formats as 1,234.50.
 */
private val preEntryMoney = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US))

/** Blocking subscription dialog (kind == subscription only). */
@Composable
fun NativePreEntrySubscriptionLockDialog(
    denial: WebEntryAccessDenial?,
    onPayment: () -> Unit,
    onBack: () -> Unit,
) {
    // A null denial or any other kind renders nothing, so callers can place this composable
    // unconditionally and let the denial decide.
    if (denial == null || denial.kind != "subscription") return
    // onDismissRequest does nothing, so tapping outside or pressing back leaves the dialog open;
    // only the two buttons lead away, and both are the caller's callbacks.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            Button(
                onClick = onPayment,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF176DED)),
            ) { Text("ชำระแพ็กเกจ") }
        },
        dismissButton = {
            TextButton(onClick = onBack) { Text("กลับ") }
        },
        title = {
            Text(
                denial.title?.takeIf { it.isNotBlank() } ?: "แพ็กเกจยังไม่พร้อมใช้งาน",
                color = Color(0xFF172B4E),
                fontWeight = FontWeight.ExtraBold,
            )
        },
        text = {
            Text(
                denial.message?.takeIf { it.isNotBlank() }
                    ?: "กรุณาชำระหรือติดต่อ IT เพื่อตรวจสอบแพ็กเกจก่อนเปิดเครื่อง POS",
                color = Color(0xFF66758D),
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        },
        shape = RoundedCornerShape(24.dp),
    )
}

/**
 * Writes results into the caller's state holders rather than returning them. On success it stores
 * the checkout and clears any earlier error. A failed call keeps whatever checkout was already
 * stored and sets a message instead. Known API codes map to fixed Thai texts, and an unknown code
 * such as "xyz" yields the generic text ending in ": xyz". Any other exception gets a connection
 * message.
 */
internal suspend fun loadCheckout(
    client: WebPosClient,
    checkout: MutableState<WebPreEntryCheckout?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        // The checkout is stored before the error is cleared, so a success also removes a banner
        // left by an earlier failure.
        checkout.value = client.preEntrySubscriptionCheckout()
        error.value = null
    } catch (e: WebPosApiException) {
        error.value = when (e.code) {
            "receiving_account_not_configured" -> "ฝ่าย IT ยังไม่ได้ตั้งค่าบัญชีรับชำระ"
            "subscription_support_required" -> "รายการนี้ต้องให้ IT / Support ดำเนินการก่อน จึงยังไม่สามารถแนบสลิปจากมือถือได้"
            "internal_demo_not_billable" -> "บัญชีทดสอบภายในไม่สามารถชำระแพ็กเกจได้"
            else -> "โหลดข้อมูลชำระแพ็กเกจไม่สำเร็จ: ${e.code}"
        }
    } catch (_: Exception) {
        error.value = "เชื่อมต่อระบบชำระแพ็กเกจไม่สำเร็จ"
    } finally {
        // Runs on success and on every failure, so the spinner cannot stay up after the call ends.
        loading.value = false
    }
}

/**
 * Full-screen payment flow. Every piece of mutable UI state is created here, and the effects and
 * helpers below write into it. The screen leaves only through onBack or through onUnlocked, which
 * is called from either the poll loop or the submit helper.
 */
@Composable
fun NativePreEntrySubscriptionScreen(
    client: WebPosClient,
    onBack: () -> Unit,
    onUnlocked: (WebCashierDevices) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each holder is kept as a MutableState object as well as read through a delegate. The object
    // can be handed to suspend helpers that write it, while the delegate reads still trigger
    // recomposition.
    val checkoutState = remember { mutableStateOf<WebPreEntryCheckout?>(null) }
    val checkout by checkoutState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val noticeState = remember { mutableStateOf<String?>(null) }
    val notice by noticeState
    val slipState = remember { mutableStateOf<WebSubscriptionSlip?>(null) }
    val slip by slipState
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) {
            // The picked slip replaces slip, which enables the submit button; a refused file shows
            // its reason in error.
            scope.launch { pickSubscriptionSlip(context, uri, slipState, errorState) }
        }
    }

    // Keyed on Unit, so the checkout loads once when the screen enters composition and not again
    // on recomposition.
    LaunchedEffect(Unit) { loadCheckout(client, checkoutState, errorState, loadingState) }

    // Background unlock poll that keeps running while the screen is shown, even when the checkout
    // failed to load.
    LaunchedEffect(Unit) {
        while (true) {
            // The delay comes before the request, so the first check happens five seconds after
            // entry, not immediately.
            delay(5_000)
            try {
                val devices = client.listEntryDevices()
                if (devices.entryAllowed) {
                    // Returning after the callback ends the loop, so this effect reports an unlock
                    // at most once.
                    onUnlocked(devices)
                    return@LaunchedEffect
                }
            } catch (e: CancellationException) {
                // Rethrown so that leaving the composition actually stops the loop instead of
                // being swallowed by the generic catch below and polling again.
                throw e
            } catch (_: Exception) {
                // Ignore and poll again.
            }
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color(0xFFF5F9FF),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Back is disabled while a submission is running, so the screen is not left
            // mid-upload.
            TextButton(
                onClick = onBack,
                enabled = !submitting,
            ) { Text("กลับ") }

            Text(
                "ชำระแพ็กเกจ",
                color = Color(0xFF172B4E),
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(
                "ใช้ระบบ Billing เดียวกับ ZenleLix และ IT · เมื่ออนุมัติแล้วแอปจะปลดล็อกอัตโนมัติ",
                color = Color(0xFF71849B),
                fontSize = 11.sp,
            )

            // The error and notice banners are independent, and both can show at once.
            error?.let {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFFFFEEEE),
                ) {
                    Text(
                        it,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        color = Color(0xFFB13F4C),
                        fontSize = 11.sp,
                    )
                }
            }
            notice?.let {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFFE9F8EF),
                ) {
                    Text(
                        it,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        color = Color(0xFF197447),
                        fontSize = 11.sp,
                    )
                }
            }

            // While loading, only the spinner is drawn below the banners, and the early return
            // skips the checkout content.
            if (loading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = Color(0xFF176DED))
                }
                return@Column
            }

            val current = checkout
            // A null checkout after loading means the load failed. Only the error banner remains,
            // while the poll keeps running.
            if (current != null) {
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = Color.White,
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        Text(current.packageName, color = Color(0xFF172B4E), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                        // For example, an amount of 1500 in THB reads "฿1,500.00". Any other
                        // currency is prefixed with its code and a space, as in "USD 1,500.00".
                        val money = preEntryMoney.format(current.amount)
                        val symbol = if (current.currency == "THB") "฿" else "${current.currency} "
                        Text("$symbol$money", color = Color(0xFF176DED), fontSize = 28.sp, fontWeight = FontWeight.Black)
                        // Any interval other than "yearly", including an empty one, is labelled as
                        // monthly.
                        Text(
                            if (current.billingInterval == "yearly") "รอบรายปี" else "รอบรายเดือน",
                            color = Color(0xFF71849B),
                            fontSize = 11.sp,
                        )
                    }
                }
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = Color.White,
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        Text("บัญชีรับเงินบริษัท", color = Color(0xFF172B4E), fontWeight = FontWeight.ExtraBold)
                        // Blank issuer fields are omitted entirely rather than shown as empty
                        // lines.
                        if (current.issuer.bankName.isNotBlank()) Text(current.issuer.bankName)
                        if (current.issuer.accountName.isNotBlank()) Text(current.issuer.accountName)
                        if (current.issuer.accountNumber.isNotBlank()) {
                            Text("เลขบัญชี ${current.issuer.accountNumber}", color = Color(0xFF176DED), fontWeight = FontWeight.Bold)
                        }
                        if (current.issuer.promptPayId.isNotBlank()) {
                            Text("PromptPay ${current.issuer.promptPayId}", color = Color(0xFF176DED), fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // Shown whenever a review status exists. The wording depends on whether evidence
                // has already been attached to that pending item.
                current.pendingReviewStatus?.let { status ->
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = Color(0xFFFFF5DF),
                    ) {
                        Text(
                            if (current.pendingReviewHasEvidence) {
                                "ฝ่าย IT กำลังตรวจสอบหลักฐานการชำระ · สถานะ $status"
                            } else {
                                "มีรายการรอตรวจสอบ · สถานะ $status"
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            color = Color(0xFF8A5C13),
                            fontSize = 11.sp,
                        )
                    }
                }
                // Upload controls appear only when a token exists, attaching is allowed and no
                // evidence is already under review. Otherwise the cashier can only wait for the
                // poll.
                if (current.token != null && current.canAttachEvidence && !current.pendingReviewHasEvidence) {
                    OutlinedButton(
                        onClick = { picker.launch("image/*") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !submitting,
                    ) { Text(if (slip == null) "เลือกสลิปชำระเงิน" else "✓ ${slip!!.fileName}") }
                    // Both values are captured at click time, and a tap without a picked slip does
                    // nothing. Setting submitting and clearing error before launching disables
                    // these buttons and Back on the next recomposition and hides the stale error.
                    Button(
                        onClick = {
                            val token = current.token
                            val selected = slip ?: return@Button
                            submitting = true
                            error = null
                            scope.launch {
                                // All state holders are passed by reference, so the helper can
                                // update the slip, notice, checkout, error, loading and submitting
                                // state of this screen directly.
                                submitPreEntrySubscription(client, token, selected, onUnlocked, slipState, noticeState, checkoutState, errorState, loadingState, submittingState)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !submitting && slip != null,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1AA36F)),
                    ) { Text("ส่งหลักฐานให้ IT") }
                }

                // The five seconds stated here match the delay in the poll loop, so changing one
                // means changing the other.
                Text(
                    "ระบบจะตรวจสถานะแพ็กเกจทุก 5 วินาทีโดยไม่ต้องปิดแอป",
                    color = Color(0xFF71849B),
                    fontSize = 10.sp,
                )
            }
        }
    }
}
