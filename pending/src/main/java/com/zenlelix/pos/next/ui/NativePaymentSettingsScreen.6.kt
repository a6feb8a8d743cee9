package com.zenlelix.pos.next.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsBranch
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Dialog for adding or editing a payment account. It builds the remembered form fields from the
// initial account, and runs the PromptPay QR preview effect and the QR image picker.
@Composable
private fun PaymentAccountFormDialog(
    client: WebPosClient,
    session: WebPosSession,
    initial: WebPaymentSettingsAccount?,
    branches: List<WebPaymentSettingsBranch>,
    currentBranchId: String?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (WebPaymentSettingsAccount) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Form states are keyed on initial?.id, so opening another account resets every field, while
    // recomposing with the same account keeps unsaved edits.
    val branchIdState = remember(initial?.id) {
        // Uses the account's own branch, else currentBranchId if it is in branches, else the first
        // branch. first() throws when branches is empty and neither earlier choice applies.
        mutableStateOf(initial?.branchId ?: currentBranchId?.takeIf { branch -> branches.any { it.id == branch } } ?: branches.first().id)
    }
    val bankNameState = remember(initial?.id) { mutableStateOf(initial?.bankName.orEmpty()) }
    val accountNameState = remember(initial?.id) { mutableStateOf(initial?.accountName.orEmpty()) }
    val accountNumberState = remember(initial?.id) { mutableStateOf(initial?.accountNumber.orEmpty()) }
    val promptPayState = remember(initial?.id) { mutableStateOf(initial?.promptPayPhone.orEmpty()) }
    val qrModeState = remember(initial?.id) { mutableStateOf(initial?.qrMode ?: "promptpay_link") }
    val qrImageUrlState = remember(initial?.id) { mutableStateOf(initial?.qrImageUrl.orEmpty()) }
    val appliesToAllBranchesState = remember(initial?.id) { mutableStateOf(initial?.appliesToAllBranches == true) }
    // A new account, or one with no active value, starts active; only an explicit false starts
    // inactive.
    val activeState = remember(initial?.id) { mutableStateOf(initial?.active != false) }
    // Not keyed on the account, so upload and picker state carry over when the dialog switches
    // accounts.
    val uploadBusyState = remember { mutableStateOf(false) }
    val pickerBusyState = remember { mutableStateOf(false) }
    val pickerErrorState = remember { mutableStateOf<String?>(null) }
    // Decoded once per account from its stored QR value. Later picks update it through onPicked.
    val savedQrBitmapState = remember(initial?.id) { mutableStateOf<Bitmap?>(decodePaymentQrData(qrImageUrlState.value)) }
    val promptPayPreviewState = remember(initial?.id) { mutableStateOf<Bitmap?>(null) }
    val promptPayPreviewBusyState = remember(initial?.id) { mutableStateOf(false) }
    val promptPayPreviewErrorState = remember(initial?.id) { mutableStateOf<String?>(null) }
    // Any change to mode or PromptPay text cancels the running preview and starts over.
    LaunchedEffect(client, session.id, qrModeState.value, promptPayState.value) {
        promptPayPreviewState.value = null
        promptPayPreviewErrorState.value = null
        if (qrModeState.value != "promptpay_link") {
            promptPayPreviewBusyState.value = false
            return@LaunchedEffect
        }
        val destinationDigits = promptPayState.value.filter(Char::isDigit)
        // Counts digits only, so "081-234-5678" gives 10 digits and passes. Empty input clears the
        // preview without an error message.
        if (destinationDigits.length !in 9..15) {
            promptPayPreviewBusyState.value = false
            if (destinationDigits.isNotEmpty()) {
                promptPayPreviewErrorState.value = "กรอกเบอร์ PromptPay ให้ครบก่อนสร้าง QR"
            }
            return@LaunchedEffect
        }

        promptPayPreviewBusyState.value = true
        try {
            // Acts as a debounce: a keystroke within 350 ms cancels this run before the request is
            // sent.
            delay(350)
            val qr = client.promptPayQrImage(destinationDigits, Satang.of(10000))
            // Decoding runs off the main thread. A null result is thrown as an error so the catch
            // below shows the generic message.
            promptPayPreviewState.value = withContext(Dispatchers.Default) { qr.decodePromptPayPreview() }
                ?: error("promptpay_preview_decode_failed")
        } catch (exception: CancellationException) {
            // Rethrown so a restarted or disposed effect is not shown as a preview failure.
            throw exception
        } catch (exception: Exception) {
            val apiError = exception as? WebPosApiException
            promptPayPreviewErrorState.value = when (apiError?.code) {
                "promptpay_qr_proxy_failed",
                "promptpay_qr_upstream_failed",
                "promptpay_qr_unavailable",
                "promptpay_qr_image_size_invalid",
                "promptpay_qr_upstream_not_image" -> "สร้าง QR PromptPay ไม่สำเร็จ กรุณาตรวจสอบอินเทอร์เน็ตแล้วลองใหม่"
                "payment_provider_currency_unsupported" -> "PromptPay ตามยอดรองรับเฉพาะร้านที่ใช้สกุลเงินบาท (THB)"
                else -> "สร้าง QR PromptPay ตัวอย่างไม่สำเร็จ"
            }
        } finally {
            // Runs on cancellation too. A restarted run sets busy again right away.
            promptPayPreviewBusyState.value = false
        }
    }
    val onPicked = remember(scope, context, qrImageUrlState, savedQrBitmapState, qrModeState) {
        { uri: Uri? ->
            onQrImagePicked(
                scope = scope,
                pickerBusyState = pickerBusyState,
                pickerErrorState = pickerErrorState,
                context = context,
                qrImageUrlState = qrImageUrlState,
                savedQrBitmapState = savedQrBitmapState,
                qrModeState = qrModeState,
                uri = uri,
            )
        }
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), onPicked)
    val onDialogDismiss = remember(busy, onDismiss) {
        { dismissDialog(busy, onDismiss, pickerBusyState) }
    }

    Dialog(onDismissRequest = onDialogDismiss) {
        PaymentAccountFormDialogContent(
            initial = initial,
            busy = busy,
            appliesToAllBranchesState = appliesToAllBranchesState,
            bankNameState = bankNameState,
            accountNameState = accountNameState,
            accountNumberState = accountNumberState,
            promptPayState = promptPayState,
            activeState = activeState,
            uploadBusyState = uploadBusyState,
            branches = branches,
            branchIdState = branchIdState,
            qrModeState = qrModeState,
            promptPayPreviewBusyState = promptPayPreviewBusyState,
            promptPayPreviewState = promptPayPreviewState,
            promptPayPreviewErrorState = promptPayPreviewErrorState,
            savedQrBitmapState = savedQrBitmapState,
            qrImageUrlState = qrImageUrlState,
            launcher = launcher,
            pickerBusyState = pickerBusyState,
            pickerErrorState = pickerErrorState,
            onDismiss = onDismiss,
            onSave = onSave,
        )
    }
}
