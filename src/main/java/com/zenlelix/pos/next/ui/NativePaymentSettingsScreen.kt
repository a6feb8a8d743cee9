/*
 * Shows a point-of-sale payment settings page where the transfer accounts loaded from a
 * WebPosClient can be listed, added, edited, switched on or off and deleted behind a PIN. The top
 * composable holds every state cell: the snapshot, the loading and saving flags, the error and
 * notice texts, the account being edited, the add flag, and the delete target with its PIN text.
 * Child composables and small action classes write to these cells. Every change goes to the server
 * first and then calls reload, so the list always redraws from a fresh snapshot rather than a
 * local edit. The form dialog keeps its own field cells, builds a PromptPay preview QR for a fixed
 * 100-baht amount, and shrinks a picked QR image into a WebP data URI before saving.
 */
package com.zenlelix.pos.next.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsBranch
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsSnapshot
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.promptPayQrImage
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry composable for the page. The state keyed on session.id (snapshot, loading, saving) starts
 * over when the session changes. The other cells are remembered without keys, so they keep their
 * values across such a change. A non-null editingState or a true showFormState opens the account
 * form, and a non-null pinAccountState opens the PIN dialog. Both dialogs are drawn after the
 * Surface, so they sit over the list.
 */
@Composable
fun NativePaymentSettingsScreen(
    client: WebPosClient,
    session: WebPosSession,
    onBack: () -> Unit,
    onTab: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val snapshotState = remember(session.id) { mutableStateOf<WebPaymentSettingsSnapshot?>(null) }
    val loadingState = remember(session.id) { mutableStateOf(true) }
    val savingState = remember(session.id) { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val noticeState = remember { mutableStateOf<String?>(null) }
    val editingState = remember { mutableStateOf<WebPaymentSettingsAccount?>(null) }
    val showFormState = remember { mutableStateOf(false) }
    val pinAccountState = remember { mutableStateOf<WebPaymentSettingsAccount?>(null) }
    val pinState = remember { mutableStateOf<String?>(null) }

    // Restarts the fetch whenever the client or the session id changes; the block is a class
    // instance, so the effect does not capture a fresh lambda on each recomposition.
    LaunchedEffect(client, session.id, block = ReloadPaymentSettingsEffect(client, session, loadingState, snapshotState, errorState))

    // While nothing is loaded, canManage is false and both branch collections are empty.
    // activeBranches limits the form's choices to active branches. branchesById keeps inactive
    // branches too, so a card can still name a branch that has since been switched off.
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
            noticeState,
            pinState,
            pinAccountState,
        )
    }

    // The form is opened either by the add flag or by a chosen account. It is drawn only when an
    // active branch exists, because the form falls back to branches.first() for its default branch
    // and that call needs at least one entry.
    if (readShowForm(showFormState) || readEditingAccount(editingState) != null) {
        if (activeBranches.isNotEmpty()) {
            val account = readEditingAccount(editingState)
            val branchId = session.branchId
            val isSaving = readSaving(savingState)
            // The lambda reads savingState when it is called, not when it is built, so a dismiss
            // during a running save is ignored even though the lambda was remembered earlier.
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
            // The lambda is rebuilt only when one of the listed keys changes. The cells it also
            // uses but does not list (errorState, showFormState, editingState, noticeState) are
            // remembered without keys, so the captured references stay the ones the screen reads.
            val onSave = remember(
                savingState,
                scope,
                client,
                session,
                loadingState,
                snapshotState,
            ) {
                {
                        // Receives the account already checked and cleaned by savePaymentAccount
                        // inside the form.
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
                        noticeState,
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

    // Set by a card's delete button through RequestDeleteAccountAction; it stays set until the
    // delete succeeds or the user dismisses the dialog while no request is running.
    val pinAccount = readPinAccount(pinAccountState)
    if (pinAccount != null) {
        val isSaving = readSaving(savingState)
        // The same cell is cleared when a PIN is submitted and receives the failure text from
        // nativePaymentSettingsDeleteAccount, so it carries the last delete error into the dialog.
        val pinValue = readPin(pinState)
        // For example, bank "KBank" and name "Shop A" give the title "KBank · Shop A".
        val title = "${pinAccount.bankName} · ${pinAccount.accountName}"
        // Closing is refused while a request runs; otherwise the target and the PIN text are both
        // cleared, so the next delete starts with an empty message.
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
        // pinAccount is a key, so choosing a different account to delete builds a new submit
        // lambda bound to that account.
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
                    noticeState,
                    value,
                )
            }
        }
        // A PIN dialog shared with another part of the app, given the delete prompt, the busy
        // flag, the last error text, the two callbacks, the button label and the account title
        // built above.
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

// Readers and writers for the screen's state cells.
private fun readSnapshot(state: MutableState<WebPaymentSettingsSnapshot?>) = state.value

private fun writeSnapshot(state: MutableState<WebPaymentSettingsSnapshot?>, value: WebPaymentSettingsSnapshot?) { state.value = value }

private fun readLoading(state: MutableState<Boolean>) = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMessage(state: MutableState<String?>) = state.value

private fun writeMessage(state: MutableState<String?>, value: String?) { state.value = value }

private fun readEditingAccount(state: MutableState<WebPaymentSettingsAccount?>) = state.value

private fun writeEditingAccount(state: MutableState<WebPaymentSettingsAccount?>, value: WebPaymentSettingsAccount?) { state.value = value }

private fun readShowForm(state: MutableState<Boolean>) = state.value

private fun writeShowForm(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPin(state: MutableState<String?>) = state.value

private fun writePin(state: MutableState<String?>, value: String?) { state.value = value }

private fun readSaving(state: MutableState<Boolean>) = state.value

private fun writeSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPinAccount(state: MutableState<WebPaymentSettingsAccount?>) = state.value

private fun writePinAccount(state: MutableState<WebPaymentSettingsAccount?>, value: WebPaymentSettingsAccount?) { state.value = value }

private fun readLabel(state: MutableState<String>) = state.value

private fun writeLabel(state: MutableState<String>, value: String) { state.value = value }

// Fetches the payment settings and maps a failure to a user-facing message;
// the loading flag is cleared on every path.
private suspend fun reload(
    client: WebPosClient,
    session: WebPosSession,
    loadingState: MutableState<Boolean>,
    snapshotState: MutableState<WebPaymentSettingsSnapshot?>,
    messageState: MutableState<String?>,
) {
    // Set at the start of every call, including the refresh button's, so the refresh button stays
    // disabled while a fetch is running.
    writeLoading(loadingState, true)
    try {
        // On success the old snapshot is replaced whole and any earlier error text is cleared.
        val fresh = client.paymentSettings(session)
        writeSnapshot(snapshotState, fresh)
        writeMessage(messageState, null)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        writeMessage(
            messageState,
            when {
                // HTTP 401 or 403 is treated as a missing permission. For example, a
                // WebPosApiException with status 500 and code "db_down" falls to the next branch
                // and shows its code in brackets. Any other exception is treated as a network
                // problem.
                error is WebPosApiException && (error.status == 401 || error.status == 403) ->
                    "บัญชีนี้ไม่มีสิทธิ์ดูการตั้งค่าชำระเงิน"
                error is WebPosApiException ->
                    "โหลดการตั้งค่าชำระเงินไม่สำเร็จ (${error.code})"
                else -> "โหลดการตั้งค่าชำระเงินไม่สำเร็จ กรุณาตรวจสอบเครือข่าย"
            },
        )
    } finally {
        // Runs on cancellation too, so a fetch cut off by leaving or by a session change does not
        // leave the spinner on.
        writeLoading(loadingState, false)
    }
}

/**
 * Lays the lazy list under a bottom menu that overlays it. The list's content lambda comes from
 * ScreenContent.
 */
@Composable
private fun NativePaymentSettingsBody(
    onNavigate: (String) -> Unit,
    content: LazyListScope.() -> Unit,
) {
    // A Box is used so the bottom menu can be aligned over the list instead of taking space beside
    // it.
    Box(modifier = Modifier.fillMaxSize(), Alignment.TopStart) {
        // The 156 dp bottom padding lets the last card scroll clear of the menu drawn over the
        // list.
        LazyColumn(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(
                start = 15.dp, top = 8.dp, end = 15.dp, bottom = 156.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(11.dp),
            content = content,
        )
        // The menu receives the "settings" key and the screen's tab callback unchanged.
        HomeBottomMenu(Modifier.align(Alignment.BottomCenter), "settings", onNavigate)
    }
}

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
    // The context is needed later by resizePaymentQr to open the picked image through the content
    // resolver.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every field cell below is keyed on initial?.id, so opening the form for another account, or
    // for a new one, resets the fields instead of keeping the previous entry.
    val branchIdState = remember(initial?.id) {
        // Default branch order: the edited account's branch, then the session's branch if it is
        // among the active ones, then the first active branch. For example, a new account with
        // session branch "b2" and active branches [b1, b3] starts on b1.
        mutableStateOf(initial?.branchId ?: currentBranchId?.takeIf { branch -> branches.any { it.id == branch } } ?: branches.first().id)
    }
    val bankNameState = remember(initial?.id) { mutableStateOf(initial?.bankName.orEmpty()) }
    val accountNameState = remember(initial?.id) { mutableStateOf(initial?.accountName.orEmpty()) }
    val accountNumberState = remember(initial?.id) { mutableStateOf(initial?.accountNumber.orEmpty()) }
    val promptPayState = remember(initial?.id) { mutableStateOf(initial?.promptPayPhone.orEmpty()) }
    // A new account starts in PromptPay mode. This also starts the preview effect below as soon as
    // enough digits are typed.
    val qrModeState = remember(initial?.id) { mutableStateOf(initial?.qrMode ?: "promptpay_link") }
    val qrImageUrlState = remember(initial?.id) { mutableStateOf(initial?.qrImageUrl.orEmpty()) }
    // A new account starts as not applying to all branches.
    val appliesToAllBranchesState = remember(initial?.id) { mutableStateOf(initial?.appliesToAllBranches == true) }
    // Comparing with false makes a new account (initial null) start active, and an existing one
    // keep its own flag.
    val activeState = remember(initial?.id) { mutableStateOf(initial?.active != false) }
    // The picker cells have no key, so a resize that is still running keeps its busy flag when the
    // form switches to another account.
    val pickerBusyState = remember { mutableStateOf(false) }
    val pickerErrorState = remember { mutableStateOf<String?>(null) }
    // Only a data:image URI decodes here. Any other stored value yields null, and the QR panel
    // then falls back to a text saying an image already exists.
    val savedQrBitmapState = remember(initial?.id) { mutableStateOf<Bitmap?>(decodePaymentQrData(qrImageUrlState.value)) }
    val promptPayPreviewState = remember(initial?.id) { mutableStateOf<Bitmap?>(null) }
    val promptPayPreviewBusyState = remember(initial?.id) { mutableStateOf(false) }
    val promptPayPreviewErrorState = remember(initial?.id) { mutableStateOf<String?>(null) }
    // Keyed on the QR mode and the typed number, so each keystroke or mode change cancels the
    // running preview job and starts a new one.
    LaunchedEffect(client, session.id, qrModeState.value, promptPayState.value) {
        // The old preview and error are cleared first, so a stale QR is never shown for a number
        // that has since been edited.
        promptPayPreviewState.value = null
        promptPayPreviewErrorState.value = null
        // Outside PromptPay mode no preview is built. The busy flag is reset because a cancelled
        // earlier run may have left it on.
        if (qrModeState.value != "promptpay_link") {
            promptPayPreviewBusyState.value = false
            return@LaunchedEffect
        }
        // Non-digits are removed before the length check, although the text field already keeps
        // only digits.
        val destinationDigits = promptPayState.value.filter(Char::isDigit)
        // Accepts 9 to 15 digits. "081234" (6 digits) shows the "complete the number" hint. An
        // empty field shows no error, only the default prompt.
        if (destinationDigits.length !in 9..15) {
            promptPayPreviewBusyState.value = false
            if (destinationDigits.isNotEmpty()) {
                promptPayPreviewErrorState.value = "กรอกเบอร์ PromptPay ให้ครบก่อนสร้าง QR"
            }
            return@LaunchedEffect
        }

        // Busy is set before the pause so the spinner shows while the user is still typing.
        promptPayPreviewBusyState.value = true
        try {
            // A 350 ms pause. When typing restarts the effect, the pause is cancelled and only a
            // value left unchanged for that long reaches the server.
            delay(350)
            // 10000 satang is 100.00 baht, the amount named in the preview caption.
            val qr = client.promptPayQrImage(destinationDigits, Satang.of(10000))
            // Decoding runs on the Default dispatcher. An undecodable image makes error() throw an
            // IllegalStateException, which has no API code and therefore gets the generic preview
            // message.
            promptPayPreviewState.value = withContext(Dispatchers.Default) { qr.decodePromptPayPreview() }
                ?: error("promptpay_preview_decode_failed")
        } catch (exception: CancellationException) {
            // Rethrown so that a restart caused by typing does not show an error for the value
            // just replaced.
            throw exception
        } catch (exception: Exception) {
            // Only WebPosApiException carries a code; every other failure has a null code and
            // falls to the else message.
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
            // Runs on every outcome, including cancellation, so the spinner and the disabled
            // picker button are released.
            promptPayPreviewBusyState.value = false
        }
    }
    // The callback is kept across recompositions so the launcher below is not handed a new result
    // callback on each redraw.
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
    // GetContent returns the chosen content Uri, or null when the user backs out, and
    // onQrImagePicked ignores null.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), onPicked)
    // pickerBusyState is read inside dismissDialog at call time, so it is not a key. busy and
    // onDismiss are keys because they are plain values captured when the lambda is built.
    val onDialogDismiss = remember(busy, onDismiss) {
        { dismissDialog(busy, onDismiss, pickerBusyState) }
    }

    // A tap outside the dialog or the back key goes through onDialogDismiss and is ignored while a
    // save or a resize runs. The Cancel button inside calls onDismiss directly.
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

/**
 * Text colour for titles and primary text on this page and its cards. It is internal, so other
 * files in the module can share it.
 */
internal val paySettingsInk = Color(0xFF172B4E)
/**
 * Accent colour for spinners, branch labels and the QR picker button.
 */
internal val paySettingsBlue = Color(0xFF176DED)
/**
 * Secondary text colour for hints and captions.
 */
internal val paySettingsMuted = Color(0xFF71849B)

// Scrollable content of the payment account form: branch choice, account fields,
// PromptPay or QR image section, and the action buttons.
@Composable
private fun PaymentAccountFormContent(
    account: WebPaymentSettingsAccount?,
    isReadOnly: Boolean,
    branchMenuExpanded: MutableState<Boolean>,
    allBranches: MutableState<Boolean>,
    bankName: MutableState<String>,
    branchId: MutableState<String>,
    accountName: MutableState<String>,
    accountNumber: MutableState<String>,
    promptpayNumber: MutableState<String>,
    qrImageBase64Value: MutableState<Bitmap?>,
    displayQrName: MutableState<String>,
    paymentMethod: MutableState<String>,
    isActive: MutableState<Boolean>,
    promptpayQr: MutableState<Bitmap?>,
    promptpayLoading: MutableState<Boolean>,
    promptpayError: MutableState<String?>,
    isUploadingQr: MutableState<Boolean>,
    saveError: MutableState<String?>,
    branches: List<WebPaymentSettingsBranch>,
    qrPicker: ManagedActivityResultLauncher<String, *>,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
) {
    // Scrolls vertically because the card's height is capped by the caller and the form can be
    // taller than that cap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
    ) {
                    // The title depends only on whether an account was passed in: null means a new
                    // account.
                    Text(
                        text = if (account == null) "เพิ่มบัญชีรับชำระ" else "แก้ไขบัญชีรับชำระ",
                        color = paySettingsInk,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Text("สาขา", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    // The Box anchors the dropdown menu to the branch button.
                    Box {
                        // Only the menu's open flag changes here. branchId changes when a menu
                        // item is picked.
                        OutlinedButton(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = { branchMenuExpanded.value = true },
                            enabled = !isReadOnly,
                        ) {
                            // Shows a placeholder when the selected id is not in the list, for
                            // example an edited account whose branch is no longer active.
                            Text(branches.firstOrNull { it.id == branchId.value }?.name ?: "เลือกสาขา")
                        }
                        DropdownMenu(expanded = branchMenuExpanded.value, onDismissRequest = { branchMenuExpanded.value = false }) {
                            branches.forEach { branch ->
                                DropdownMenuItem(text = { Text(branch.name) }, onClick = {
                                    branchId.value = branch.id
                                    branchMenuExpanded.value = false
                                })
                            }
                        }
                    }
                    // The whole row toggles the flag, not just the checkbox, and is disabled in
                    // the same way while a save runs.
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(enabled = !isReadOnly) { allBranches.value = !allBranches.value },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = allBranches.value, onCheckedChange = { allBranches.value = it }, enabled = !isReadOnly)
                        Column {
                            Text("ใช้บัญชีนี้ทุกสาขา", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text("ถ้าเปิด ระบบรับโอนทุกสาขาจะใช้บัญชี Active นี้", fontSize = 10.sp, color = paySettingsMuted)
                        }
                    }
                    // Typed text is cut to 100 characters; account number and bank are cut to 120
                    // and 60 in the next two fields.
                    OutlinedTextField(accountName.value, { accountName.value = it.take(100) }, modifier = Modifier.fillMaxWidth(), label = { Text("ชื่อบัญชี") }, singleLine = true, enabled = !isReadOnly)
                    OutlinedTextField(accountNumber.value, { accountNumber.value = it.take(120) }, modifier = Modifier.fillMaxWidth(), label = { Text("เลขที่บัญชี") }, singleLine = true, enabled = !isReadOnly)
                    OutlinedTextField(bankName.value, { bankName.value = it.take(60) }, modifier = Modifier.fillMaxWidth(), label = { Text("ธนาคาร") }, singleLine = true, enabled = !isReadOnly)
                    Text("รูปแบบ QR", color = paySettingsInk, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Switching mode changes the cell the preview effect is keyed on, so
                        // choosing PromptPay starts a new preview.
                        FilterChip(selected = paymentMethod.value == "promptpay_link", onClick = { paymentMethod.value = "promptpay_link" }, label = { Text("เบอร์ PromptPay") })
                        FilterChip(selected = paymentMethod.value == "qr_image", onClick = { paymentMethod.value = "qr_image" }, label = { Text("อัปโหลดรูป") })
                    }
                    // Input keeps only digits, up to 15, which is the upper end of the 9 to 15
                    // range checked elsewhere. The asterisk marks the number as required in
                    // PromptPay mode only.
                    OutlinedTextField(promptpayNumber.value, { promptpayNumber.value = it.filter(Char::isDigit).take(15) }, modifier = Modifier.fillMaxWidth(), label = { Text(if (paymentMethod.value == "promptpay_link") "เบอร์ PromptPay *" else "เบอร์ PromptPay") }, singleLine = true, enabled = !isReadOnly, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    // The lower panel depends on the mode: a live PromptPay preview, or the
                    // uploaded image with picker buttons.
                    if (paymentMethod.value == "promptpay_link") {
                        Surface(
                            modifier = Modifier.fillMaxWidth().height(220.dp),
                            shape = RoundedCornerShape(15.dp),
                            color = Color(0xFFF7FAFE),
                        ) {
                            Column(
                                modifier = Modifier.fillMaxSize().padding(12.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterVertically),
                            ) {
                                Text("ตัวอย่าง PromptPay QR · 100.00 บาท", color = paySettingsInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Box(modifier = Modifier.size(160.dp), contentAlignment = Alignment.Center) {
                                    // Precedence: spinner while building, then the preview bitmap,
                                    // then the error text in red, then a grey prompt to enter the
                                    // number.
                                    if (promptpayLoading.value) CircularProgressIndicator(color = paySettingsBlue)
                                    else promptpayQr.value?.let { bitmap -> Image(bitmap = bitmap.asImageBitmap(), contentDescription = "ตัวอย่าง PromptPay QR 100 บาท", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                                        ?: Text(promptpayError.value ?: "กรอกเบอร์ PromptPay เพื่อสร้าง QR ตัวอย่าง", color = if (promptpayError.value != null) Color(0xFFB13F4C) else paySettingsMuted, fontSize = 11.sp)
                                }
                            }
                        }
                        // Caption saying the preview uses 100 baht and that a new QR is made for
                        // each real bill.
                        Text("ตัวอย่างนี้ใช้ยอด 100 บาทเหมือน ZenleLix Web · ตอนขายจริงระบบจะสร้าง QR ใหม่ตามยอดบิลจริง", color = paySettingsMuted, fontSize = 10.sp)
                    } else {
                        Surface(
                            modifier = Modifier.fillMaxWidth().height(180.dp),
                            shape = RoundedCornerShape(15.dp),
                            color = Color(0xFFF7FAFE),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                // A decoded bitmap is drawn when one exists. A stored value that
                                // is not a data URI shows the "image already exists" text instead,
                                // and an empty value shows "no image chosen".
                                qrImageBase64Value.value?.let { bitmap -> Image(bitmap = bitmap.asImageBitmap(), contentDescription = "QR รับชำระ", modifier = Modifier.fillMaxSize().padding(12.dp), contentScale = ContentScale.Fit) }
                                    ?: Text(if (displayQrName.value.isNotBlank()) "มีรูป QR จาก ZenleLix แล้ว" else "ยังไม่ได้เลือกรูป QR", color = paySettingsMuted, fontSize = 12.sp)
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = {
                                qrPicker.launch("image/*")
                            }, modifier = Modifier.weight(1f), enabled = !isReadOnly && !isUploadingQr.value && !promptpayLoading.value, colors = ButtonDefaults.buttonColors(containerColor = paySettingsBlue)) {
                                Text(if (isUploadingQr.value) "กำลังย่อรูป..." else "เลือกรูป QR")
                            }
                            // Remove clears both the stored text and the bitmap, so the next Save
                            // check on displayQrName fails until a new image is picked.
                            OutlinedButton(onClick = {
                                displayQrName.value = ""
                                qrImageBase64Value.value = null
                            }, modifier = Modifier.weight(1f), enabled = !isReadOnly && !isUploadingQr.value && displayQrName.value.isNotBlank()) {
                                Text("ลบ")
                            }
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(enabled = !isReadOnly) { isActive.value = !isActive.value },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = isActive.value, onCheckedChange = { isActive.value = it }, enabled = !isReadOnly)
                        Text("เปิดใช้งานบัญชีนี้", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(
                        if (paymentMethod.value == "promptpay_link") {
                            "PromptPay จะสร้าง QR ใหม่ตามยอดบิลจริงทุกครั้ง"
                        } else {
                            "รูป QR นี้จะแสดงในหน้าชำระเงินแบบโอนตามที่ตั้งใน ZenleLix"
                        },
                        color = paySettingsMuted,
                        fontSize = 10.sp,
                    )
                    // saveError is the picker's error cell, so resize failures and save validation
                    // messages appear in this same red line.
                    saveError.value?.let { Text(it, color = Color(0xFFB13F4C), fontSize = 11.sp) }
                    // The bar shows during a save, a resize or a preview build.
                    if (isReadOnly || isUploadingQr.value || promptpayLoading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                        // Cancel stays enabled while a preview loads, because that job is
                        // cancelled when the dialog leaves composition.
                        TextButton(onClick = onDismiss, enabled = !isReadOnly && !isUploadingQr.value) { Text("ยกเลิก") }
                        // These two quick checks test only for blank input. For example, "12345"
                        // passes here but then fails the 9 to 15 digit check in
                        // savePaymentAccount.
                        Button(
                            enabled = !isReadOnly && !isUploadingQr.value,
                            onClick = {
                                if (paymentMethod.value == "promptpay_link" && promptpayNumber.value.isBlank()) {
                                    saveError.value = "กรุณากรอกเบอร์ PromptPay"
                                } else if (paymentMethod.value == "qr_image" && displayQrName.value.isBlank()) {
                                    saveError.value = "กรุณาเลือกรูป QR"
                                } else {
                                    saveError.value = null
                                    // onSave reads the form states itself. The QR it saves is
                                    // the text held in displayQrName, not the
                                    // qrImageBase64Value bitmap, which only feeds the preview.
                                    onSave()
                                }
                            },
                        ) {
                            Text("บันทึก")
                        }
                    }
                }
}

// Validates the payment account form, shows the first problem found and otherwise
// hands the cleaned account to onSave.
private fun savePaymentAccount(
    account: WebPaymentSettingsAccount?,
    branchId: MutableState<String>,
    bankName: MutableState<String>,
    accountName: MutableState<String>,
    accountNumber: MutableState<String>,
    promptPayId: MutableState<String>,
    qrImageData: MutableState<String>,
    paymentMethod: MutableState<String>,
    appliesToAllBranches: MutableState<Boolean>,
    active: MutableState<Boolean>,
    errorText: MutableState<String?>,
    onSave: (WebPaymentSettingsAccount) -> Unit,
) {
    // Digits are taken once and used both for the length check and as the stored value, so a stray
    // symbol never reaches the server.
    val cleanPromptPayId = promptPayId.value.filter { it.isDigit() }
    when {
        // Checks run in order and only the first failure is shown. A blank bank is reported before
        // a blank account name, and both before any QR problem.
        bankName.value.trim().isBlank() -> errorText.value = "กรุณาระบุธนาคาร"
        accountName.value.trim().isBlank() -> errorText.value = "กรุณาระบุชื่อบัญชี"
        // In image mode the PromptPay number is not checked, yet any digits typed are still saved
        // with the account.
        paymentMethod.value == "promptpay_link" &&
            cleanPromptPayId.length !in 9..15 ->
            errorText.value = "กรุณาระบุเบอร์ PromptPay ให้ถูกต้อง"
        // qrImageData is the stored data URI text or the existing stored value, not the preview
        // bitmap.
        paymentMethod.value == "qr_image" &&
            qrImageData.value.isBlank() ->
            errorText.value = "กรุณาเลือกรูป QR"
        else -> {
            // The old message is cleared before onSave, so a successful pass does not leave the
            // last error showing.
            errorText.value = null
            // The constructor arguments are positional, so their order must follow the
            // WebPaymentSettingsAccount parameters. A new account is sent with an empty id.
            onSave(
                WebPaymentSettingsAccount(
                    account?.id.orEmpty(),
                    branchId.value,
                    bankName.value.trim(),
                    accountName.value.trim(),
                    accountNumber.value.trim(),
                    cleanPromptPayId,
                    qrImageData.value,
                    paymentMethod.value,
                    appliesToAllBranches.value,
                    active.value,
                ),
            )
        }
    }
}

// Maps a failed save to a message for the user; HTTP 403 means only an Owner may edit.
internal fun paymentSettingsError(failure: Exception): String =
    when {
        // The branches are tested in order. A 403 wins over any code, and a 422 whose code is
        // "payment_account_active_duplicate" gets the duplicate message, not the generic 422 one.
        failure is WebPosApiException && failure.status == 403 ->
            "การแก้การตั้งค่าชำระเงินอนุญาตเฉพาะ Owner"
        failure is WebPosApiException &&
            failure.code == "payment_account_active_duplicate" ->
            "มีบัญชี Active ในขอบเขตนี้อยู่แล้ว กรุณารีเฟรชและตรวจสอบอีกครั้ง"
        failure is WebPosApiException && failure.status == 422 ->
            "ข้อมูลบัญชีหรือ QR ไม่ถูกต้อง กรุณาตรวจสอบอีกครั้ง"
        // Any other API error shows its code, for example "(payment_account_not_found)".
        failure is WebPosApiException ->
            "บันทึกการตั้งค่าชำระเงินไม่สำเร็จ (${failure.code})"
        else -> "บันทึกการตั้งค่าชำระเงินไม่สำเร็จ: ${failure.message ?: "network error"}"
    }

// Decodes a base64 data:image/... URI into a bitmap, or returns null if it can't.
internal fun decodePaymentQrData(value: String): Bitmap? {
    // Only inline data URIs are decoded. Other stored values return null without any network
    // access.
    if (!value.startsWith("data:image/")) return null
    // The base64 payload starts after the first comma. A comma at index 0 or no comma at all gives
    // null.
    val marker = value.indexOf(',')
    if (marker <= 0) return null
    // runCatching turns bad base64 into null. decodeByteArray itself returns null for bytes that
    // are not an image.
    return runCatching {
        val bytes = Base64.decode(value.substring(marker + 1), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
}

// Scales a picked QR image down to at most 520 px per side and encodes it as a WebP data URI,
// lowering the quality step by step until it fits.
internal suspend fun resizePaymentQr(context: Context, uri: Uri): String =
    withContext(Dispatchers.IO) {
        // Both failures throw with a Thai message, which pickQrImage shows to the user as is.
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("ไม่สามารถอ่านรูป QR ได้")
        // use closes the stream even if decoding throws.
        val original = input.use(BitmapFactory::decodeStream)
            ?: throw IllegalArgumentException("ไม่สามารถอ่านรูป QR ได้")
        // candidate starts as the decoded original and is replaced only if scaling is needed; the
        // finally block uses this to decide what to recycle.
        var candidate = original
        try {
            // The smallest of the two side ratios and 1 is used, so images are only ever shrunk.
            // For example, 1040x780 gives min(0.5, 0.667, 1) = 0.5 and becomes 520x390, while
            // 300x200 keeps scale 1. coerceAtLeast(1) keeps the divisors from being zero.
            val scale = minOf(
                520f / candidate.width.coerceAtLeast(1),
                520f / candidate.height.coerceAtLeast(1),
                1f,
            )
            // Truncation could round a very thin side down to 0, so each side is kept at 1 or
            // more.
            val width = (candidate.width * scale).toInt().coerceAtLeast(1)
            val height = (candidate.height * scale).toInt().coerceAtLeast(1)
            // A scaled copy is made only when a side actually changes, so an image within bounds
            // is compressed directly.
            candidate = if (width != candidate.width || height != candidate.height) {
                Bitmap.createScaledBitmap(candidate, width, height, true)
            } else {
                candidate
            }
            // The loop tries qualities 90, 82, 74, 66, 58 and 50, at most six passes, and stops at
            // the first result that is 220,000 bytes or less.
            var quality = 90
            var bytes: ByteArray
            do {
                val output = ByteArrayOutputStream()
                // CompressFormat.WEBP is deprecated on newer Android versions, hence the
                // suppression.
                @Suppress("DEPRECATION")
                candidate.compress(Bitmap.CompressFormat.WEBP, quality, output)
                bytes = output.toByteArray()
                quality -= 8
            } while (bytes.size > 220_000 && quality >= 50)
            // A result between 220,000 and 240,000 bytes is still accepted after the loop.
            // Anything larger throws IllegalArgumentException with the "image too large" message.
            require(bytes.size <= 240_000) { "รูป QR มีขนาดใหญ่เกินไป กรุณาเลือกรูปที่เล็กลง" }
            "data:image/webp;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        } finally {
            // The identity check avoids recycling the same bitmap twice when no scaled copy was
            // made.
            if (candidate !== original) candidate.recycle()
            original.recycle()
        }
    }

/**
 * Saves one account, then closes the form and reloads the list. Any failure leaves the form open,
 * because the two form cells are cleared only after the server call returns.
 */
internal suspend fun nativePaymentSettingsSaveAccount(
    client: WebPosClient,
    session: WebPosSession,
    account: WebPaymentSettingsAccount,
    creating: MutableState<Boolean>,
    editing: MutableState<WebPaymentSettingsAccount?>,
    loading: MutableState<Boolean>,
    snapshot: MutableState<WebPaymentSettingsSnapshot?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        // The call is made before the form cells are cleared, so a failed save keeps the form and
        // its entered values.
        client.savePaymentSettingsAccount(session, account)
        creating.value = false
        editing.value = null
        // reload clears the error cell on success, so the notice set next is the only message
        // shown.
        reload(client, session, loading, snapshot, error)
        notice.value = "บันทึกแล้ว · ZenleLix และหน้าชำระเงินแบบโอนใช้ข้อมูลชุดเดียวกัน"
    } catch (e: Exception) {
        // The mapped message goes into the screen's error cell, which the list under the dialog
        // shows.
        error.value = paymentSettingsError(e)
    } finally {
        // Saving is reset on every path, which re-enables the form, the card buttons and refresh.
        saving.value = false
    }
}

/**
 * Deletes one account with the entered PIN. Failures are written to the PIN cell, not the screen
 * error cell, so the PIN dialog stays open and can show them.
 */
internal suspend fun nativePaymentSettingsDeleteAccount(
    client: WebPosClient,
    session: WebPosSession,
    account: WebPaymentSettingsAccount,
    pin: String,
    deleteTarget: MutableState<WebPaymentSettingsAccount?>,
    loading: MutableState<Boolean>,
    snapshot: MutableState<WebPaymentSettingsSnapshot?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    pinError: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        // The target is cleared only after the server accepts the delete, which closes the PIN
        // dialog on success alone.
        client.deletePaymentSettingsAccount(session, account.id, pin)
        deleteTarget.value = null
        reload(client, session, loading, snapshot, error)
        notice.value = "ลบบัญชีรับชำระแล้ว"
    } catch (e: Exception) {
        // Both a rejected PIN and a missing approval right get the same PIN message. Other
        // failures use the general save mapping, so a 403 still shows the Owner-only text.
        pinError.value = when ((e as? WebPosApiException)?.code) {
            "pin_rejected", "payment_account_approval_required" -> "PIN ไม่ถูกต้องหรือไม่มีสิทธิ์อนุมัติ"
            else -> paymentSettingsError(e)
        }
    } finally {
        // Reset on every outcome, so the PIN dialog can be dismissed again.
        saving.value = false
    }
}

/**
 * Draws one account card. It is given every screen cell because its edit, toggle and delete
 * buttons write to them directly.
 */
@Composable
internal fun PaymentAccountCardContent(
    account: WebPaymentSettingsAccount,
    branchNames: Map<String, WebPaymentSettingsBranch>,
    canManage: Boolean,
    saving: MutableState<Boolean>,
    scope: CoroutineScope,
    client: WebPosClient,
    session: WebPosSession,
    loading: MutableState<Boolean>,
    snapshot: MutableState<WebPaymentSettingsSnapshot?>,
    editing: MutableState<WebPaymentSettingsAccount?>,
    creating: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    pinError: MutableState<String?>,
    deleteTarget: MutableState<WebPaymentSettingsAccount?>,
) {
    // Card body: name and status at the top, then number, PromptPay and QR mode, the branch scope,
    // and the manage buttons last.
    Column(Modifier.fillMaxWidth().padding(14.dp), Arrangement.spacedBy(7.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank bank name is replaced by a generic "payment account" label.
                Text(
                    account.bankName.ifBlank { "บัญชีรับชำระ" },
                    color = paySettingsInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(account.accountName, color = paySettingsMuted, fontSize = 11.sp)
            }
            // Status pill: green tint for active accounts, grey otherwise.
            Surface(
                shape = RoundedCornerShape(50),
                color = Color(if (account.active) 0xFFE7F8EF else 0xFFF0F2F5),
            ) {
                // The label is a class instance with no state of its own, invoked inside the pill.
                AccountActiveLabel(account).invoke()
            }
        }
        Text(
            "เลขบัญชี ${account.accountNumber.ifBlank { "—" }}",
            color = paySettingsInk,
            fontSize = 12.sp,
        )
        // Any mode other than "qr_image" is labelled as amount-based, including an unexpected
        // value.
        Text(
            "PromptPay ${account.promptPayPhone.ifBlank { "—" }} · QR ${if (account.qrMode == "qr_image") "รูปภาพ" else "สร้างตามยอด"}",
            color = paySettingsMuted,
            fontSize = 11.sp,
        )
        // An account for all branches says so. Otherwise the branch name is looked up and the raw
        // branch id is shown when no branch matches.
        Text(
            if (account.appliesToAllBranches) {
                "ใช้ทุกสาขา"
            } else {
                "สาขา ${branchNames[account.branchId]?.name ?: account.branchId}"
            },
            color = paySettingsBlue,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
        // Read-only users see no buttons at all, which matches the read-only note ScreenContent
        // shows.
        if (canManage) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each action is remembered per account object, so an account replaced by a reload
                // gets a new action holding its new fields.
                OutlinedButton(
                    onClick = remember(account) { OpenAccountEditAction(account, editing, creating) },
                    enabled = !saving.value,
                    modifier = Modifier.weight(1f),
                ) {
                    Text("แก้ไข", fontSize = 11.sp)
                }
                // Sets saving before the request so all three buttons stay disabled until it
                // finishes; saving is reset after either outcome.
                OutlinedButton(
                    onClick = remember(account) { ToggleAccountActiveAction(scope, saving, error, client, session, account, loading, snapshot, notice) },
                    enabled = !saving.value,
                    modifier = Modifier.weight(1f),
                ) {
                    // The label class is invoked with the button's RowScope, which it does not
                    // use.
                    ToggleAccountButtonLabel(account).invoke(this)
                }
                // Only marks the account for deletion; the actual request starts after the PIN is
                // submitted.
                OutlinedButton(
                    onClick = remember(account) { RequestDeleteAccountAction(account, pinError, deleteTarget) },
                    enabled = !saving.value,
                ) {
                    Text("ลบ", color = Color(0xFFB33A49), fontSize = 11.sp)
                }
            }
        }
    }
}

/** One row of the payment account list: a white rounded card holding the account details. */
@Composable
internal fun LazyItemScope.AccountItemContent(
    items: List<WebPaymentSettingsAccount>,
    index: Int,
    branchNames: Map<String, WebPaymentSettingsBranch>,
    canManage: Boolean,
    saving: MutableState<Boolean>,
    scope: CoroutineScope,
    client: WebPosClient,
    session: WebPosSession,
    loading: MutableState<Boolean>,
    snapshot: MutableState<WebPaymentSettingsSnapshot?>,
    editing: MutableState<WebPaymentSettingsAccount?>,
    creating: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    pinError: MutableState<String?>,
    deleteTarget: MutableState<WebPaymentSettingsAccount?>,
) {
    // index comes from the list's items call, so it is in range for the same accounts list.
    val account = items[index]
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(17.dp),
        color = Color.White,
        shadowElevation = 1.dp,
    ) {
        PaymentAccountCardContent(
            account = account,
            branchNames = branchNames,
            canManage = canManage,
            saving = saving,
            scope = scope,
            client = client,
            session = session,
            loading = loading,
            snapshot = snapshot,
            editing = editing,
            creating = creating,
            error = error,
            notice = notice,
            pinError = pinError,
            deleteTarget = deleteTarget,
        )
    }
}

/**
 * Implements the suspend block type LaunchedEffect expects, so the screen can pass an object
 * instead of a lambda. The scope argument is not used.
 */
private class ReloadPaymentSettingsEffect(
    private val client: WebPosClient,
    private val session: WebPosSession,
    private val loading: MutableState<Boolean>,
    private val snapshot: MutableState<WebPaymentSettingsSnapshot?>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        reload(client, session, loading, snapshot, error)
    }
}

/**
 * Click action that flips one account's active flag on the server and reloads the list.
 */
private class ToggleAccountActiveAction(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val client: WebPosClient,
    private val session: WebPosSession,
    private val account: WebPaymentSettingsAccount,
    private val loading: MutableState<Boolean>,
    private val snapshot: MutableState<WebPaymentSettingsSnapshot?>,
    private val notice: MutableState<String?>,
) : () -> Unit {
    /**
     * Runs on the main thread before launching, so the buttons are disabled on the next frame even
     * before the coroutine starts.
     */
    override fun invoke() {
        saving.value = true
        error.value = null
        scope.launch {
            try {
                // Sends the whole account again with only the active flag flipped. The other
                // fields are taken as they were when the card was built.
                client.savePaymentSettingsAccount(
                    session,
                    account.copy(active = !account.active)
                )
                // The reload runs before the notice is set, because reload clears the error cell
                // but not the notice.
                reload(client, session, loading, snapshot, error)
                // account still holds the state from before the toggle
                notice.value = if (account.active) "ปิดการใช้งานบัญชีแล้ว" else "เปิดใช้งานบัญชีแล้ว · หน้ารับโอนจะใช้บัญชีนี้"
            } catch (exception: Exception) {
                // The same mapping as a form save is used, so a duplicate active account shows the
                // "refresh and check" message.
                error.value = paymentSettingsError(exception)
            } finally {
                saving.value = false
            }
        }
    }
}

/**
 * Button label for the toggle: "turn off" for an active account, "turn on" otherwise.
 */
private class ToggleAccountButtonLabel(
    private val account: WebPaymentSettingsAccount,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            if (account.active) "ปิดใช้" else "เปิดใช้",
            fontSize = 11.sp
        )
    }
}

/**
 * Opens the form for this account. editing being non-null is enough for the screen to show the
 * form, and the add flag is cleared so the two do not combine.
 */
private class OpenAccountEditAction(
    private val account: WebPaymentSettingsAccount,
    private val editing: MutableState<WebPaymentSettingsAccount?>,
    private val creating: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editing.value = account
        creating.value = false
    }
}

/**
 * Opens the PIN dialog for this account. The earlier PIN error is cleared first so it is not shown
 * against the new target.
 */
private class RequestDeleteAccountAction(
    private val account: WebPaymentSettingsAccount,
    private val pinError: MutableState<String?>,
    private val deleteTarget: MutableState<WebPaymentSettingsAccount?>,
) : () -> Unit {
    override fun invoke() {
        pinError.value = null
        deleteTarget.value = account
    }
}

/**
 * Status text for the pill, green for active and grey for inactive, to match the pill background
 * chosen by the card.
 */
private class AccountActiveLabel(
    private val account: WebPaymentSettingsAccount,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            if (account.active) "ใช้งาน" else "ปิดใช้งาน",
            Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = Color(if (account.active) 0xFF168452 else 0xFF68778A),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Shrinks and stores a picked QR image. On success it writes the data URI, its decoded preview and
 * the image mode; on failure it writes the exception's message to the form error cell.
 */
internal suspend fun pickQrImage(
    context: Context,
    uri: Uri,
    qrImageUrl: MutableState<String>,
    qrPreview: MutableState<Bitmap?>,
    qrMode: MutableState<String>,
    formError: MutableState<String?>,
    qrBusy: MutableState<Boolean>,
) {
    try {
        // Runs on the IO dispatcher inside resizePaymentQr, so the caller's main-thread scope is
        // not blocked.
        val url = resizePaymentQr(context, uri)
        qrImageUrl.value = url
        qrPreview.value = decodePaymentQrData(url)
        // Picking an image switches the form to image mode even if PromptPay mode was selected,
        // which also stops the PromptPay preview effect.
        qrMode.value = "qr_image"
    } catch (exception: Exception) {
        // The messages thrown by resizePaymentQr are shown as they are. A null message gets a
        // generic "could not read image" text.
        formError.value = exception.message ?: "อ่านรูป QR ไม่สำเร็จ"
    } finally {
        // Always released, which re-enables the picker, Cancel and Save.
        qrBusy.value = false
    }
}

// The list page: header, refresh and add, the read-only and not-ready notes, messages, and one
// card per account, drawn over the bottom menu by NativePaymentSettingsBody.
@Composable
private fun ScreenContent(
    onBack: () -> Unit,
    loadingState: MutableState<Boolean>,
    snapshot: WebPaymentSettingsSnapshot?,
    scope: CoroutineScope,
    snapshotState: MutableState<WebPaymentSettingsSnapshot?>,
    client: WebPosClient,
    session: WebPosSession,
    savingState: MutableState<Boolean>,
    canManage: Boolean,
    activeBranches: List<WebPaymentSettingsBranch>,
    branchesById: Map<String, WebPaymentSettingsBranch>,
    onTab: (String) -> Unit,
    errorState: MutableState<String?>,
    showFormState: MutableState<Boolean>,
    editingState: MutableState<WebPaymentSettingsAccount?>,
    noticeState: MutableState<String?>,
    pinState: MutableState<String?>,
    pinAccountState: MutableState<WebPaymentSettingsAccount?>,
) {
    // An empty list stands in for a null snapshot, so the keyed items call below needs no null
    // check.
    val accounts = snapshot?.accounts.orEmpty()
    // Everything below is built as the LazyListScope lambda handed to NativePaymentSettingsBody.
    NativePaymentSettingsBody(onTab) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack, content = settingsBackButtonText)
                Column(Modifier.weight(1f)) {
                    Text(nativeUiText("settings.payments", "ตั้งค่าชำระเงิน"), color = paySettingsInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    Text(
                        nativeUiText("settings.payments.subtitle", "บัญชีรับโอน PromptPay และ QR · ใช้ร่วมกับ ZenleLix และหน้าชำระเงิน"),
                        color = paySettingsMuted,
                        fontSize = 11.sp,
                    )
                }
            }
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Refresh is disabled while a load or any save runs. It launches in the screen's
                // scope, so the fetch is cancelled if the screen leaves.
                TextButton(
                    onClick = { scope.launch { reload(client, session, loadingState, snapshotState, errorState) } },
                    modifier = Modifier.weight(1f),
                    enabled = !readLoading(loadingState) && !readSaving(savingState),
                    shape = RoundedCornerShape(10.dp),
                ) { Text("↻ รีเฟรช") }
                // A new account needs an active branch to belong to, as the form offers only those.
                if (canManage) {
                    // Clearing the editing cell first makes the form open empty, as a new account,
                    // rather than for the last edited one.
                    Button(
                        onClick = {
                            writeEditingAccount(editingState, null)
                            writeShowForm(showFormState, true)
                            writeMessage(errorState, null)
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !readSaving(savingState) && activeBranches.isNotEmpty(),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = paySettingsInk),
                    ) { Text("+ เพิ่มบัญชีรับชำระ", fontWeight = FontWeight.Bold) }
                }
            }
        }
        // The read-only note waits for a loaded snapshot, because before that canManage is false
        // for every user.
        if (snapshot != null && !canManage) {
            item { Text("ดูได้อย่างเดียว · การเพิ่ม/แก้ไขบัญชีรับชำระอนุญาตเฉพาะ Owner", color = paySettingsMuted, fontSize = 11.sp) }
        }
        // Shown only when the server reports ready as false; a missing snapshot does not trigger
        // it.
        if (snapshot?.ready == false) {
            item { Text("ตารางบัญชีรับชำระยังไม่พร้อมบน Server", color = Color(0xFFB33A49), fontSize = 12.sp) }
        }
        // Notice and error lines may both show at once; each is cleared by its own code path.
        readMessage(noticeState)?.let { notice -> item { Text(notice, color = Color(0xFF168452), fontSize = 12.sp) } }
        readMessage(errorState)?.let { error -> item { Text(error, color = Color(0xFFB33A49), fontSize = 12.sp) } }
        // The spinner shows only on the first load. Later refreshes keep the old list on screen
        // until the new snapshot replaces it.
        if (readLoading(loadingState) && snapshot == null) {
            item {
                Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = paySettingsBlue)
                }
            }
        }
        // The empty card appears only after a load that returned no accounts, not while loading or
        // after a failed first load.
        if (snapshot != null && accounts.isEmpty()) {
            item {
                Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                    Text("ยังไม่ได้ตั้งบัญชีรับโอนสำหรับ POS", Modifier.fillMaxWidth().padding(18.dp), color = paySettingsMuted, fontSize = 12.sp)
                }
            }
        }
        // Account ids are used as item keys, so they must be distinct within the list, as
        // LazyColumn requires unique keys.
        items(accounts.size, key = { accounts[it].id }) { index ->
            AccountItemContent(
                accounts, index, branchesById, canManage, savingState, scope, client, session, loadingState, snapshotState, editingState,
                showFormState, errorState, noticeState, pinState, pinAccountState,
            )
        }
    }
}

// Starts the save of a filled-in form; the form closes only if the save succeeds.
private fun handleAccountSaved(
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    client: WebPosClient,
    session: WebPosSession,
    showFormState: MutableState<Boolean>,
    editingState: MutableState<WebPaymentSettingsAccount?>,
    loadingState: MutableState<Boolean>,
    snapshotState: MutableState<WebPaymentSettingsSnapshot?>,
    noticeState: MutableState<String?>,
    account: WebPaymentSettingsAccount,
) {
    // The flags are set before the coroutine starts, so the dialog turns read-only at once. The
    // old error and notice are cleared so only the new outcome shows.
    writeSaving(savingState, true)
    writeMessage(errorState, null)
    writeMessage(noticeState, null)
    scope.launch {
        // The show-form and editing cells are passed in so the save can close the form, but only
        // after the server accepts it.
        nativePaymentSettingsSaveAccount(client, session, account, showFormState, editingState, loadingState, snapshotState, errorState, noticeState, savingState)
    }
}

// Starts the delete of the PIN dialog's account with the PIN just entered.
private fun handlePinSubmitted(
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    pinState: MutableState<String?>,
    client: WebPosClient,
    session: WebPosSession,
    account: WebPaymentSettingsAccount,
    pinAccountState: MutableState<WebPaymentSettingsAccount?>,
    loadingState: MutableState<Boolean>,
    snapshotState: MutableState<WebPaymentSettingsSnapshot?>,
    errorState: MutableState<String?>,
    noticeState: MutableState<String?>,
    pin: String,
) {
    // Clearing the PIN cell removes the last failure text before the new attempt runs.
    writeSaving(savingState, true)
    writePin(pinState, null)
    writeMessage(noticeState, null)
    scope.launch {
        // The account passed here is the one captured when the submit lambda was built, and
        // pinAccount is a key of that lambda, so it matches the dialog's title.
        nativePaymentSettingsDeleteAccount(client, session, account, pin, pinAccountState, loadingState, snapshotState, errorState, noticeState, pinState, savingState)
    }
}

// A picked QR image is shrunk off the main thread; a cancelled pick (null uri) does nothing.
private fun onQrImagePicked(
    scope: CoroutineScope,
    pickerBusyState: MutableState<Boolean>,
    pickerErrorState: MutableState<String?>,
    context: Context,
    qrImageUrlState: MutableState<String>,
    savedQrBitmapState: MutableState<Bitmap?>,
    qrModeState: MutableState<String>,
    uri: Uri?,
) {
    // A cancelled pick changes nothing, not even the earlier error text.
    if (uri == null) return
    pickerBusyState.value = true
    pickerErrorState.value = null
    // Launched in the form's own scope, so a resize still running is cancelled if the dialog
    // leaves composition.
    scope.launch { pickQrImage(context, uri, qrImageUrlState, savedQrBitmapState, qrModeState, pickerErrorState, pickerBusyState) }
}

// The form stays open while a save or a QR resize is running.
private fun dismissDialog(busy: Boolean, onDismiss: () -> Unit, pickerBusyState: MutableState<Boolean>) {
    // Both flags are checked: busy covers a running save, and the picker flag covers a running
    // resize.
    if (!busy && !pickerBusyState.value) onDismiss()
}

/**
 * Turns the server's PNG or other image bytes into a bitmap, or null when the bytes are not a
 * decodable image.
 */
private fun ByteArray.decodePromptPayPreview(): Bitmap? = BitmapFactory.decodeByteArray(this, 0, size)

// The form's card. Save runs the savePaymentAccount checks, which hand the cleaned account to
// onSave or show the first problem where the picker's errors show.
@Composable
private fun PaymentAccountFormDialogContent(
    initial: WebPaymentSettingsAccount?,
    busy: Boolean,
    appliesToAllBranchesState: MutableState<Boolean>,
    bankNameState: MutableState<String>,
    accountNameState: MutableState<String>,
    accountNumberState: MutableState<String>,
    promptPayState: MutableState<String>,
    activeState: MutableState<Boolean>,
    branches: List<WebPaymentSettingsBranch>,
    branchIdState: MutableState<String>,
    qrModeState: MutableState<String>,
    promptPayPreviewBusyState: MutableState<Boolean>,
    promptPayPreviewState: MutableState<Bitmap?>,
    promptPayPreviewErrorState: MutableState<String?>,
    savedQrBitmapState: MutableState<Bitmap?>,
    qrImageUrlState: MutableState<String>,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    pickerBusyState: MutableState<Boolean>,
    pickerErrorState: MutableState<String?>,
    onDismiss: () -> Unit,
    onSave: (WebPaymentSettingsAccount) -> Unit,
) {
    // The menu's open flag belongs to this card only and starts closed each time the dialog opens.
    val branchMenuExpanded = remember { mutableStateOf(false) }
    // The 730 dp height cap is why the inner form scrolls.
    Surface(modifier = Modifier.fillMaxWidth().heightIn(max = 730.dp), shape = RoundedCornerShape(22.dp), color = Color.White) {
        // Names differ between the two layers: busy becomes isReadOnly, the picker's error cell
        // doubles as saveError, and the stored QR text is passed as displayQrName.
        PaymentAccountFormContent(
            account = initial,
            isReadOnly = busy,
            branchMenuExpanded = branchMenuExpanded,
            allBranches = appliesToAllBranchesState,
            bankName = bankNameState,
            branchId = branchIdState,
            accountName = accountNameState,
            accountNumber = accountNumberState,
            promptpayNumber = promptPayState,
            qrImageBase64Value = savedQrBitmapState,
            displayQrName = qrImageUrlState,
            paymentMethod = qrModeState,
            isActive = activeState,
            promptpayQr = promptPayPreviewState,
            promptpayLoading = promptPayPreviewBusyState,
            promptpayError = promptPayPreviewErrorState,
            isUploadingQr = pickerBusyState,
            saveError = pickerErrorState,
            branches = branches,
            qrPicker = launcher,
            onDismiss = onDismiss,
            onSave = {
                savePaymentAccount(
                    initial, branchIdState, bankNameState, accountNameState, accountNumberState, promptPayState, qrImageUrlState, qrModeState,
                    appliesToAllBranchesState, activeState, pickerErrorState, onSave,
                )
            },
        )
    }
}
