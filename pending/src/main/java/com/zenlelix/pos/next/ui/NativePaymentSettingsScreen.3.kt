package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsBranch
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsSnapshot
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

@Composable
fun NativePaymentSettingsScreen(
    client: WebPosClient,
    session: WebPosSession,
    onBack: () -> Unit,
    onTab: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on session.id, so a new session drops the old snapshot, starts loading again and
    // clears the saving flag. The unkeyed states below survive a session change.
    val snapshotState = remember(session.id) { mutableStateOf<WebPaymentSettingsSnapshot?>(null) }
    val loadingState = remember(session.id) { mutableStateOf(true) }
    val savingState = remember(session.id) { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val filterState = remember { mutableStateOf("") }
    val editingState = remember { mutableStateOf<WebPaymentSettingsAccount?>(null) }
    val showFormState = remember { mutableStateOf(false) }
    val pinAccountState = remember { mutableStateOf<WebPaymentSettingsAccount?>(null) }
    val pinState = remember { mutableStateOf<String?>(null) }

    // Restarts when the client or session id changes. The load for the previous session is
    // cancelled first.
    LaunchedEffect(client, session.id) {
        reloadSettings(client, session, loadingState, snapshotState, errorState)
    }

    // canManage is false while the snapshot is still null. branchesById keeps inactive branches,
    // but the form is only offered active ones.
    val snapshot = readSnapshot(snapshotState); val canManage = snapshot?.canManage == true; val activeBranches = snapshot?.branches.orEmpty().filter { it.active }; val branchesById = snapshot?.branches.orEmpty().associateBy(WebPaymentSettingsBranch::id)
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
        ScreenContent(
            onBack,
            loadingState,
            snapshot,
            scope,
            snapshotState,
            client,
            session,
            savingState,
            canManage,
            activeBranches,
            branchesById,
            onTab,
            errorState,
            showFormState,
            editingState,
            filterState,
            pinState,
            pinAccountState,
        )
    }

    // The form opens for a new account (flag set) or an existing one (editingState non-null).
    if (readShowForm(showFormState) || readEditingAccount(editingState) != null) {
        // With no active branch the form stays hidden even though its flags remain set.
        if (activeBranches.isNotEmpty()) {
            val account = readEditingAccount(editingState)
            val branchId = session.branchId
            val isSaving = readSaving(savingState)
            // Dismissal is ignored while a save is running, so the open form and its account are
            // kept until the save finishes. The lambda reads savingState when called, so keying on
            // the holder is enough.
            val onDismiss = remember(savingState) {
                {
                    if (!readSaving(savingState)) {
                        writeShowForm(showFormState, false)
                        writeEditingAccount(
                            editingState,
                            null,
                        )
                    }
                }
            }
            // The unkeyed state holders are the same objects on every recomposition, so leaving
            // them out of the keys does not stale the lambda.
            val onSave = remember(
                savingState,
                scope,
                client,
                session,
                loadingState,
                snapshotState,
            ) {
                {
                        account: WebPaymentSettingsAccount,

                        ->
                    handleAccountSaved(
                        scope,
                        savingState,
                        errorState,
                        client,
                        session,
                        showFormState,
                        editingState,
                        loadingState,
                        snapshotState,
                        filterState,
                        account,
                    )
                }
            }
            PaymentAccountFormDialog(
                client,
                session,
                account,
                activeBranches,
                branchId,
                isSaving,
                onDismiss,
                onSave,
            )
        }
    }

    val pinAccount = readPinAccount(pinAccountState)
    if (pinAccount != null) {
        val isSaving = readSaving(savingState)
        val pinValue = readPin(pinState)
        val title = "${pinAccount.bankName} · ${pinAccount.accountName}"
        val onDismiss = remember(savingState) {
            {
                if (!readSaving(savingState)) {
                    writePinAccount(
                        pinAccountState,
                        null,
                    )
                    writePin(
                        pinState,
                        null,
                    )
                }
            }
        }
        // pinAccount is a key, so a new target account rebuilds the lambda instead of submitting
        // for the old one.
        val onSubmit = remember(
            savingState,
            scope,
            client,
            session,
            pinAccount,
            loadingState,
            snapshotState,
        ) {
            {
                    value: String,
                    ->
                handlePinSubmitted(
                    scope,
                    savingState,
                    pinState,
                    client,
                    session,
                    pinAccount,
                    pinAccountState,
                    loadingState,
                    snapshotState,
                    errorState,
                    filterState,
                    value,
                )
            }
        }
        NativeCancelBillPinDialog(
            "ยืนยัน PIN เพื่อลบบัญชีรับชำระ",
            isSaving,
            pinValue,
            onDismiss,
            onSubmit,
            "ตรวจ PIN และลบ",
            title,
        )
    }
}
