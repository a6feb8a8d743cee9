package com.zenlelix.pos.next.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These getters and setters only read or write state.value. A read made during composition
 * subscribes that scope, so a later write recomposes it.
 */
private fun paymentAccountFormDialogLambda1(state: MutableState<String>): String {
    return state.value
}

private fun paymentAccountFormDialogLambda4(state: MutableState<String>): String {
    return state.value
}

private fun paymentAccountFormDialogLambda7(state: MutableState<String>): String {
    return state.value
}

private fun paymentAccountFormDialogLambda10(state: MutableState<String>): String {
    return state.value
}

private fun paymentAccountFormDialogLambda13(state: MutableState<String>): String {
    return state.value
}

private fun paymentAccountFormDialogLambda16(state: MutableState<String>): String {
    return state.value
}

private fun paymentAccountFormDialogLambda19(state: MutableState<String>): String {
    return state.value
}

private fun paymentAccountFormDialogLambda22(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun paymentAccountFormDialogLambda23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun paymentAccountFormDialogLambda25(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun paymentAccountFormDialogLambda26(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun paymentAccountFormDialogLambda28(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun paymentAccountFormDialogLambda29(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun paymentAccountFormDialogLambda31(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Used by the picker callback to raise refreshing before the job starts.
 */
fun paymentAccountFormDialogLambda32(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun paymentAccountFormDialogLambda34(state: MutableState<String>): String {
    return state.value
}

/**
 * Null means no bitmap is held.
 */
private fun paymentAccountFormDialogLambda37(state: MutableState<Bitmap?>): Bitmap? {
    return state.value
}

private fun paymentAccountFormDialogLambda40(state: MutableState<Bitmap?>): Bitmap? {
    return state.value
}

private fun paymentAccountFormDialogLambda43(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun paymentAccountFormDialogLambda44(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun paymentAccountFormDialogLambda46(state: MutableState<String?>): String? {
    return state.value
}

// Image picker result; a cancelled pick (null uri) does nothing.
private fun paymentAccountFormDialogLambda49(
    uri: Uri?,
    refreshScope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    refreshError: MutableState<String?>,
    context: Context,
    formPaymentTypeCode: MutableState<String>,
    formPaymentTypeLabel: MutableState<String>,
    formTitle: MutableState<String>
) {
    // Only a non-null uri starts work, so a cancelled pick leaves refreshing and refreshError as
    // they were.
    uri?.let { uri ->
        paymentAccountFormDialogLambda32(refreshing, true)
        paymentAccountFormDialogLambda35(refreshError, null)
        refreshScope.launch {
            // The job gets the same state holders. This callback never lowers refreshing, so
            // resetting it is left to the job.
            paymentAccountFormDialogPickerJob(
                context = context,
                uri = uri,
                formPaymentTypeCode = formPaymentTypeCode,
                formPaymentTypeLabel = formPaymentTypeLabel,
                formTitle = formTitle,
                refreshError = refreshError,
                refreshing = refreshing
            )
        }
    }
}

// Dismissal is blocked while either flag is set.
private fun paymentAccountFormDialogLambda50(
    it: Boolean,
    onDismiss: () -> Unit,
    refreshing: MutableState<Boolean>
) {
    // A dismiss request is acted on only when it is false and no refresh is running. Otherwise it
    // is dropped, not deferred.
    if (!it && !paymentAccountFormDialogLambda31(refreshing)) {
        onDismiss()
    }
}

/**
 * The dialog body takes the caller's state holders rather than copies. Edits in the content write
 * straight into the caller's form state.
 */
@Composable
private fun paymentAccountFormDialogLambda51(
    existing: WebPaymentSettingsAccount?,
    isMobile: Boolean,
    formPaymentTypeCode: MutableState<String>,
    formPaymentTypeLabel: MutableState<String>,
    formProfileId: MutableState<String?>,
    formRefProfile: MutableState<String?>,
    formTitle: MutableState<String>,
    formAmountKh: MutableState<String>,
    formAmountUsd: MutableState<String>,
    activeMethods: List<WebPaymentSettingsMethod>,
    formActive: MutableState<Boolean>,
    formAutoConfirm: MutableState<Boolean>,
    formAutoExpire: MutableState<Boolean>,
    formExpireTimeString: MutableState<String>,
    expireMinutes: MutableState<String>,
    cameraContentUri: MutableState<Uri?>,
    saving: MutableState<Boolean>,
    pickImageLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    refreshing: MutableState<Boolean>,
    refreshError: MutableState<String?>,
    onDismiss: () -> Unit,
    onSave: (WebPaymentSettingsAccount) -> Unit
) {
    // Width fills the dialog, and height is only capped. A short form wraps to its content, while
    // a long one stops at 730dp.
    Surface(
        modifier = Modifier.fillMaxWidth().heightIn(max = 730.dp),
        shape = RoundedCornerShape(22.dp),
        color = Color.White
    ) {
        PosAccountFormDialogContent(
            existing = existing,
            isMobile = isMobile,
            formPaymentTypeCode = formPaymentTypeCode,
            formPaymentTypeLabel = formPaymentTypeLabel,
            formProfileId = formProfileId,
            formRefProfile = formRefProfile,
            formTitle = formTitle,
            formAmountKh = formAmountKh,
            formAmountUsd = formAmountUsd,
            activeMethods = activeMethods,
            formActive = formActive,
            formAutoConfirm = formAutoConfirm,
            formAutoExpire = formAutoExpire,
            formExpireTimeString = formExpireTimeString,
            expireMinutes = expireMinutes,
            cameraContentUri = cameraContentUri,
            saving = saving,
            pickImageLauncher = pickImageLauncher,
            refreshing = refreshing,
            refreshError = refreshError,
            onDismiss = onDismiss,
            onSave = onSave
        )
    }
}
