package com.zenlelix.pos.next.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSubscriptionOverview
import com.zenlelix.pos.next.core.webpos.WebSubscriptionSlip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Arguments go Thai, English, Lao, in that order; swapping them shows the wrong language.
 */
private fun tr(state: State<String>, th: String, en: String, lo: String): String {
    return nativeBillingText(languageOf(state), th, en, lo)
}

private fun readOverview(state: MutableState<WebSubscriptionOverview?>): WebSubscriptionOverview? {
    return state.value
}

private fun readPicking(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePicking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRefresh(state: MutableIntState): Int {
    return state.intValue
}

private fun readError(state: MutableState<String?>): String? {
    return state.value
}

private fun readNotice(state: MutableState<String?>): String? {
    return state.value
}

private fun readRequestKey(state: MutableState<String>): String {
    return state.value
}

private fun readPackageId(state: MutableState<String?>): String? {
    return state.value
}

private fun readSlip(state: MutableState<WebSubscriptionSlip?>): WebSubscriptionSlip? {
    return state.value
}

private fun onSlipPicked(
    scope: CoroutineScope,
    slipState: MutableState<WebSubscriptionSlip?>,
    context: Context,
    errorState: MutableState<String?>,
    language: State<String>,
    noticeState: MutableState<String?>,
    uri: Uri?,
) {
    // A null uri, meaning no file was chosen, leaves the slip, error and notice as they were.
    if (uri == null) return
    scope.launch { slipPickerCall(slipState, context, uri, errorState, language, noticeState) }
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
    // Checked and set before launching, so a second tap lands before the coroutine starts and
    // still finds busy already true.
    if (readBusy(busy)) return
    writeBusy(busy, true)
    // Clears the last outcome so a stale error or notice never shows beside the new request.
    writeError(errorState, null)
    writeNotice(noticeState, null)
    scope.launch {
        try {
            val result = client.submitSubscriptionRequest(
                session = session,
                requestKey = requestKey,
                requestKind = kind,
                packageId = packageId,
                billingCycleId = billing,
                slip = slip,
            )
            val message = when {
                // Checked first, so a payment_notice that also grants provisional access shows
                // this message, not the plain "sent" one.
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
            writeNotice(noticeState, message)
            // Dropped only on success; after a failure the slip stays selected so the user can
            // retry without picking it again.
            writeSlip(slipState, null)
            // Bumped only on success, so each completed request yields a new counter value.
            writeRefresh(refresh, readRefresh(refresh) + 1)
        } catch (e: Exception) { // Any failure surfaces as a mapped billing error message.
            // Errors other than WebPosApiException reach billingError as null.
            writeError(errorState, billingError(e as? WebPosApiException))
        } finally {
            // In finally, so busy is cleared on failure too; otherwise every later submit would be
            // ignored.
            writeBusy(busy, false)
        }
    }
}

@Composable
private fun HomePage(
    onBack: () -> Unit,
    overview: MutableState<WebSubscriptionOverview?>,
    busy: MutableState<Boolean>,
    errorState: MutableState<String?>,
    noticeState: MutableState<String?>,
    slipState: MutableState<WebSubscriptionSlip?>,
    session: WebPosSession,
    language: State<String>,
    picking: MutableState<Boolean>,
    kind: MutableState<String?>,
    scope: CoroutineScope,
    client: WebPosClient,
    selectedBillingCycle: MutableState<String?>,
    refresh: MutableIntState,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    onNavigate: (String) -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 14.dp)
                .padding(top = 8.dp, bottom = 150.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                HomeListContent(
                    onBack = onBack,
                    overview = overview,
                    busy = busy,
                    errorState = errorState,
                    noticeState = noticeState,
                    slipState = slipState,
                    session = session,
                    language = language,
                    picking = picking,
                    kind = kind,
                    scope = scope,
                    client = client,
                    selectedBillingCycle = selectedBillingCycle,
                    refresh = refresh,
                    launcher = launcher,
                )
            }
        }
        // Placed after the LazyColumn in the Box, so it draws on top of the list at the bottom
        // edge.
        HomeBottomMenu(
            modifier = Modifier.align(Alignment.BottomCenter),
            selectedSection = "history",
            onNavigate = onNavigate,
        )
    }
}
