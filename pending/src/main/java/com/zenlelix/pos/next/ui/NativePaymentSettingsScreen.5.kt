package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsSnapshot
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared colours for the payment settings UI, internal so other files in this module can use them.
 */
internal val paySettingsInk = Color(0xFF172B4E)

internal val paySettingsBlue = Color(0xFF176DED)

internal val paySettingsMuted = Color(0xFF71849B)

/**
 * Header row for the account list, with a count and a save action that sends the current fee
 * entries.
 */
@Composable
private fun LazyItemScope.AccountsSummaryItem(
    loading: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    scope: CoroutineScope,
    client: WebPosClient,
    session: WebPosSession,
    snapshot: com.zenlelix.pos.next.core.webpos.WebPaymentSettingsSnapshot?,
    feeEntries: MutableState<Map<Int, FeeInputEntry>>,
    errorMessage: MutableState<String?>,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "บัญชีรับชำระ",
                fontWeight = FontWeight.ExtraBold,
                color = paySettingsInk,
            )
            Text(
                text = "${snapshot?.accounts?.size ?: 0} รายการ",
                fontSize = 11.sp,
                color = paySettingsMuted,
            )
        }
        TextButton(
            enabled = !loading.value,
            onClick = {
                scope.launch { saveSettings(client, session, feeEntries, errorMessage, saving) }
            },
        ) {
            Text("บันทึก", fontWeight = FontWeight.ExtraBold)
        }
    }
}

@Composable
private fun LazyItemScope.ConfirmButtonItem(
    loading: MutableState<Boolean>,
    accounts: List<WebPaymentSettingsAccount>,
    showAddSheet: MutableState<Boolean>,
    pendingAccount: MutableState<WebPaymentSettingsAccount?>,
    errorMessage: MutableState<String?>,
) {
    // Disabled while loading and while the account list is empty.
    Button(
        enabled = !loading.value && accounts.isNotEmpty(),
        // Opens the add sheet with no account selected and no error shown.
        onClick = {
            showAddSheet.value = true
            pendingAccount.value = null
            errorMessage.value = null
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = RoundedCornerShape(15.dp),
        colors = ButtonDefaults.buttonColors(containerColor = paySettingsBlue),
    ) {
        Text("เพิ่ม", fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * Starts setup for the chosen account in the given scope; the states passed in are what
 * runAccountSetup may update.
 */
private fun onAccountSelected(
    account: WebPaymentSettingsAccount,
    scope: CoroutineScope,
    client: WebPosClient,
    session: WebPosSession,
    pendingAccount: MutableState<WebPaymentSettingsAccount?>,
    showPinDialog: MutableState<Boolean>,
    pinError: MutableState<String?>,
    pin: MutableState<String>,
    errorMessage: MutableState<String?>,
    accounts: MutableState<List<WebPaymentSettingsAccount>>,
    submitting: MutableState<Boolean>,
) {
    // Set synchronously, before the launched work runs, so the busy state and the cleared error
    // show even if the coroutine is dispatched later.
    submitting.value = true
    errorMessage.value = null
    scope.launch {
        runAccountSetup(
            client = client,
            session = session,
            account = account,
            pendingAccount = pendingAccount,
            showPinDialog = showPinDialog,
            pinError = pinError,
            pin = pin,
            errorMessage = errorMessage,
            accounts = accounts,
            submitting = submitting,
        )
    }
}

/**
 * Sends the entered PIN for the given account in the given scope, passing the dialog, sheet and
 * list states on to submitPin.
 */
private fun onPinEntered(
    inputPin: String,
    account: WebPaymentSettingsAccount,
    scope: CoroutineScope,
    client: WebPosClient,
    session: WebPosSession,
    showPinDialog: MutableState<Boolean>,
    pinError: MutableState<String?>,
    pin: MutableState<String>,
    accounts: MutableState<List<WebPaymentSettingsAccount>>,
    showAddSheet: MutableState<Boolean>,
    pendingAccount: MutableState<WebPaymentSettingsAccount?>,
    submitting: MutableState<Boolean>,
) {
    // Same ordering as account selection: the busy flag and the cleared PIN error are applied
    // before submitPin starts, so a stale message never sits beside a new attempt.
    submitting.value = true
    pinError.value = null
    scope.launch {
        submitPin(
            client = client,
            session = session,
            account = account,
            inputPin = inputPin,
            showPinDialog = showPinDialog,
            pin = pin,
            accounts = accounts,
            showAddSheet = showAddSheet,
            pendingAccount = pendingAccount,
            pinError = pinError,
            submitting = submitting,
        )
    }
}
