package com.zenlelix.pos.next.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun NativePaymentSettingsScreen(
    state: NativePaymentSettingsState,
    viewModel: NativePaymentSettingsViewModel,
    onBack: () -> Unit,
) {
    // A cancelled picker returns a null Uri, so nothing is imported and the current draft is left
    // alone.
    val pickImageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        uri?.let(viewModel::importQrImage)
    }

    // The content composable takes plain callbacks, so it holds no view model and can be driven by
    // any state.
    NativePaymentSettingsContent(
        state = state,
        onBack = onBack,
        onRefresh = viewModel::refresh,
        onAdd = viewModel::openAdd,
        onEdit = viewModel::openEdit,
        onClose = viewModel::close,
        onChooseImage = { pickImageLauncher.launch(arrayOf("image/*")) },
        onRemoveImage = viewModel::removeQrImage,
        onDraftChange = viewModel::updateDraft,
        onSave = viewModel::save,
        onAskDelete = viewModel::askDelete,
        onDismissDelete = viewModel::dismissDelete,
        onConfirmDelete = viewModel::confirmDelete,
    )
}

@Composable
private fun NativePaymentSettingsContent(
    state: NativePaymentSettingsState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onAdd: () -> Unit,
    onEdit: (NativePaymentAccount) -> Unit,
    onClose: () -> Unit,
    onChooseImage: () -> Unit,
    onRemoveImage: () -> Unit,
    onDraftChange: (PaymentAccountDraft) -> Unit,
    onSave: () -> Unit,
    onAskDelete: (NativePaymentAccount) -> Unit,
    onDismissDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                    onClick = onBack,
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text("‹ ตั้งค่า")
                }
                Spacer(Modifier.width(4.dp))
                // The weight lets the header take the row width left over after the back button.
                MonoHeader(
                    title = "ตั้งค่าบัญชีรับชำระสดด้วยสถานะ",
                    subtitle = "เพิ่ม จัดการบัญชีธนาคาร",
                    modifier = Modifier.weight(1f),
                )
            }
        }

        item {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFFEAF3FF),
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = "เชื่อมกับระบบชำระเงินแบบโอน",
                        color = paySettingsInk,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Text(
                        text = "หน้าชำระเงินมือถือจะอ่านบัญชีที่ Active ของสาขานี้จาก BackOffice โดยตรง และใช้ QR ที่ตั้งไว้ เมื่อพนักงานตรวจยอดเข้าแล้วจึงกดยืนยันรับเงินโอน",
                        color = paySettingsMuted,
                        fontSize = 11.sp,
                    )
                }
            }
        }

        when {
            state.loading -> item {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(28.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = paySettingsBlue)
                }
            }

            !state.error.isNullOrBlank() -> item {
                Text(
                    text = "ตารางบัญชีรับชำระยังไม่พร้อมบน Server",
                    color = Color(0xFFB33A49),
                    fontSize = 12.sp,
                )
            }
        }

        // Refresh, Add and the account list appear only when state.configured is true. Otherwise
        // only the header, the banner and any loading or error row are shown.
        if (state.configured) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    TextButton(
                        onClick = onRefresh,
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("↻ รีเฟรช")
                    }
                    Button(
                        onClick = onAdd,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = paySettingsInk),
                        modifier = Modifier
                            .weight(1f)
                            .testTag("payment-settings-add-account"),
                    ) {
                        Text("+ เพิ่มบัญชีรับชำระ", fontWeight = FontWeight.Bold)
                    }
                }
            }

            item {
                Text(
                    text = "ดูได้อย่างเดียว · การเพิ่ม/แก้ไขบัญชีรับชำระอนุญาตเฉพาะ Owner",
                    color = paySettingsMuted,
                    fontSize = 11.sp,
                )
            }

            // An empty account list shows a placeholder card instead of an empty gap.
            if (!state.hasAccounts) {
                item {
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = Color.White,
                    ) {
                        Text(
                            text = "ยังไม่ได้ตั้งบัญชีรับโอนสำหรับ POS",
                            modifier = Modifier.fillMaxWidth().padding(18.dp),
                            color = paySettingsMuted,
                            fontSize = 12.sp,
                        )
                    }
                }
            } else {
                // Keying rows by id keeps each card's composition tied to its account across
                // refreshes. Ids must be unique within state.accounts, because LazyColumn rejects
                // duplicate keys.
                items(state.accounts, key = { it.id }) { account ->
                    AccountCard(
                        account = account,
                        onEdit = { onEdit(it) },
                        onDelete = { onAskDelete(it) },
                    )
                }
            }
        }

        // This adds extra bottom space beyond contentPadding so the last card is not flush with
        // the screen edge.
        item {
            Spacer(Modifier.height(16.dp))
        }
    }

    // Both dialogs are placed outside the LazyColumn, so they overlay the list instead of
    // scrolling with it. The form dialog renders nothing while state.editDraft is null.
    PaymentAccountFormDialog(
        draft = state.editDraft,
        state = state,
        title = "บันทึกข้อมูลบัญชีรับชำระ",
        onDismiss = onClose,
        onChooseImage = onChooseImage,
        onRemoveImage = onRemoveImage,
        onDraftChange = onDraftChange,
        onSave = onSave,
    )

    // The delete dialog is driven by state.deleteConfirm, which is set through onAskDelete and
    // cleared through the dismiss or confirm callbacks.
    DeleteAccountDialog(
        pending = state.deleteConfirm,
        onDismiss = onDismissDelete,
        onConfirm = onConfirmDelete,
    )
}

@Composable
private fun AccountCard(
    account: NativePaymentAccount,
    onEdit: (NativePaymentAccount) -> Unit,
    onDelete: (NativePaymentAccount) -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(account.bankName, color = paySettingsInk, fontWeight = FontWeight.Bold)
            Text(account.accountName, color = paySettingsMuted, fontSize = 12.sp)
            Text(account.accountNumber, color = paySettingsMuted, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { onEdit(account) }) {
                    Text("แก้ไข", fontSize = 11.sp)
                }
                OutlinedButton(onClick = { onDelete(account) }) {
                    Text("ลบ", color = Color(0xFFB33A49), fontSize = 11.sp)
                }
            }
        }
    }
}

/**
 * FilterChip needs the experimental Material 3 opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PaymentAccountFormDialog(
    draft: PaymentAccountDraft?,
    state: NativePaymentSettingsState,
    title: String,
    onDismiss: () -> Unit,
    onChooseImage: () -> Unit,
    onRemoveImage: () -> Unit,
    onDraftChange: (PaymentAccountDraft) -> Unit,
    onSave: () -> Unit,
) {
    // Dialog is only shown while an account is being added or edited
    if (draft == null) return

    // Tapping outside the dialog or pressing back goes through the same onDismiss as the Cancel
    // button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The fields are controlled. Each edit sends back a copy of the whole draft with
                // one field changed, and the text only updates once the new draft comes back
                // through state.editDraft.
                OutlinedTextField(
                    value = draft.bankName,
                    onValueChange = { onDraftChange(draft.copy(bankName = it)) },
                    label = { Text("ธนาคาร") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = draft.accountName,
                    onValueChange = { onDraftChange(draft.copy(accountName = it)) },
                    label = { Text("ชื่อบัญชี") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = draft.accountNumber,
                    onValueChange = { onDraftChange(draft.copy(accountNumber = it)) },
                    label = { Text("เลขบัญชี") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the PromptPay chip writes the draft. The image chip opens the picker
                    // instead, and its selected state is simply the inverse of usePromptPay.
                    FilterChip(
                        selected = draft.usePromptPay,
                        onClick = { onDraftChange(draft.copy(usePromptPay = true)) },
                        label = { Text("PromptPay ตามยอด") },
                    )
                    FilterChip(
                        selected = !draft.usePromptPay,
                        onClick = onChooseImage,
                        label = { Text("รูป QR") },
                    )
                }
                // The remove button depends only on whether an image is attached, not on which
                // chip is selected.
                if (draft.qrImage != null) {
                    OutlinedButton(onClick = onRemoveImage) {
                        Text("เอารูปออก")
                    }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("ยกเลิก")
            }
        },
        confirmButton = {
            Button(onClick = onSave, enabled = !state.saving) {
                Text("บันทึก")
            }
        },
    )
}

/**
 * These colours are shared by every composable in this file.
 */
private val paySettingsInk = Color(0xFF1A1722)
private val paySettingsMuted = Color(0xFF5F5865)
private val paySettingsBlue = Color(0xFF0053DB)
