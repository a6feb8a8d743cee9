package com.zenlelix.pos.next.ui

import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsBranch

/**
 * These colours are shared by other payment settings screens in the module, so changing them
 * changes all of them.
 */
internal val paySettingsInk = Color(0xFF172B4E)
internal val paySettingsBlue = Color(0xFF176DED)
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
    branchId: MutableState<String?>,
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
    onSave: (PaymentAccountFormInput) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
    ) {
                    // A null account means a new entry, so the title reads add rather than edit.
                    Text(
                        text = if (account == null) "เพิ่มบัญชีรับชำระ" else "แก้ไขบัญชีรับชำระ",
                        color = paySettingsInk,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Text("สาขา", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Box {
                        OutlinedButton(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = { branchMenuExpanded.value = true },
                            enabled = !isReadOnly,
                        ) {
                            // The label is the name of the branch whose id matches branchId. It
                            // falls back to the placeholder when branchId is null or not in
                            // branches.
                            Text(branches.firstOrNull { it.id == branchId.value }?.name ?: "เลือกสาขา")
                        }
                        // Choosing a branch sets branchId and closes the menu in the same click.
                        // Dismissing outside the menu only closes it.
                        DropdownMenu(expanded = branchMenuExpanded.value, onDismissRequest = { branchMenuExpanded.value = false }) {
                            branches.forEach { branch ->
                                DropdownMenuItem(text = { Text(branch.name) }, onClick = {
                                    branchId.value = branch.id
                                    branchMenuExpanded.value = false
                                })
                            }
                        }
                    }
                    // The whole row toggles the flag, so tapping the text works like tapping the
                    // checkbox. Both are disabled when read-only.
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
                    // Input past each cap is cut silently, including pasted text. The caps are
                    // name 100, number 120, bank 60 characters.
                    OutlinedTextField(accountName.value, { accountName.value = it.take(100) }, modifier = Modifier.fillMaxWidth(), label = { Text("ชื่อบัญชี") }, singleLine = true, enabled = !isReadOnly)
                    OutlinedTextField(accountNumber.value, { accountNumber.value = it.take(120) }, modifier = Modifier.fillMaxWidth(), label = { Text("เลขที่บัญชี") }, singleLine = true, enabled = !isReadOnly)
                    OutlinedTextField(bankName.value, { bankName.value = it.take(60) }, modifier = Modifier.fillMaxWidth(), label = { Text("ธนาคาร") }, singleLine = true, enabled = !isReadOnly)
                    Text("รูปแบบ QR", color = paySettingsInk, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(selected = paymentMethod.value == "promptpay_link", onClick = { paymentMethod.value = "promptpay_link" }, label = { Text("เบอร์ PromptPay") })
                        FilterChip(selected = paymentMethod.value == "qr_image", onClick = { paymentMethod.value = "qr_image" }, label = { Text("อัปโหลดรูป") })
                    }
                    // Non-digits are removed before the 15-digit cap, so pasted "081-234-5678" is
                    // stored as "0812345678". Longer input keeps only its first 15 digits.
                    OutlinedTextField(promptpayNumber.value, { promptpayNumber.value = it.filter(Char::isDigit).take(15) }, modifier = Modifier.fillMaxWidth(), label = { Text(if (paymentMethod.value == "promptpay_link") "เบอร์ PromptPay *" else "เบอร์ PromptPay") }, singleLine = true, enabled = !isReadOnly, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    // The else branch covers every method other than promptpay_link, not just
                    // qr_image.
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
                                // The preview always uses a fixed 100.00 amount. The real QR is
                                // built from the bill total at sale time.
                                Text("ตัวอย่าง PromptPay QR · 100.00 บาท", color = paySettingsInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Box(modifier = Modifier.size(160.dp), contentAlignment = Alignment.Center) {
                                    // The preview shows the spinner while loading, then the
                                    // generated bitmap, then the error text. If there is no error,
                                    // it shows the hint to enter a number.
                                    if (promptpayLoading.value) CircularProgressIndicator(color = paySettingsBlue)
                                    else promptpayQr.value?.let { bitmap -> Image(bitmap = bitmap.asImageBitmap(), contentDescription = "ตัวอย่าง PromptPay QR 100 บาท", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                                        ?: Text(promptpayError.value ?: "กรอกเบอร์ PromptPay เพื่อสร้าง QR ตัวอย่าง", color = if (promptpayError.value != null) Color(0xFFB13F4C) else paySettingsMuted, fontSize = 11.sp)
                                }
                            }
                        }
                        Text("ตัวอย่างนี้ใช้ยอด 100 บาทเหมือน ZenleLix Web · ตอนขายจริงระบบจะสร้าง QR ใหม่ตามยอดบิลจริง", color = paySettingsMuted, fontSize = 10.sp)
                    } else {
                        Surface(
                            modifier = Modifier.fillMaxWidth().height(180.dp),
                            shape = RoundedCornerShape(15.dp),
                            color = Color(0xFFF7FAFE),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                // A saved QR can exist without a decoded bitmap. A non-blank
                                // displayQrName with a null bitmap still reports that an image is
                                // already present.
                                qrImageBase64Value.value?.let { bitmap -> Image(bitmap = bitmap.asImageBitmap(), contentDescription = "QR รับชำระ", modifier = Modifier.fillMaxSize().padding(12.dp), contentScale = ContentScale.Fit) }
                                    ?: Text(if (displayQrName.value.isNotBlank()) "มีรูป QR จาก ZenleLix แล้ว" else "ยังไม่ได้เลือกรูป QR", color = paySettingsMuted, fontSize = 12.sp)
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Picking is blocked while a resize is running or the PromptPay
                            // preview is loading, so two image jobs never overlap from this
                            // button.
                            Button(onClick = {
                                qrPicker.launch("image/*")
                            }, modifier = Modifier.weight(1f), enabled = !isReadOnly && !isUploadingQr.value && !promptpayLoading.value, colors = ButtonDefaults.buttonColors(containerColor = paySettingsBlue)) {
                                Text(if (isUploadingQr.value) "กำลังย่อรูป..." else "เลือกรูป QR")
                            }
                            // Removing clears both the saved value and the preview bitmap. The
                            // button is enabled only while displayQrName is non-blank.
                            OutlinedButton(onClick = {
                                displayQrName.value = ""
                                qrImageBase64Value.value = null
                            }, modifier = Modifier.weight(1f), enabled = !isReadOnly && !isUploadingQr.value && displayQrName.value.isNotBlank()) {
                                Text("ลบ")
                            }
                        }
                    }
                    // The whole row toggles isActive the same way the branch-wide row does, and is
                    // disabled when read-only.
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
                    saveError.value?.let { Text(it, color = Color(0xFFB13F4C), fontSize = 11.sp) }
                    // The bar shows in three cases: read-only, uploading a QR, or loading the
                    // PromptPay preview.
                    if (isReadOnly || isUploadingQr.value || promptpayLoading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                        // Cancel and save are both disabled during a QR upload, so the form cannot
                        // be dismissed or submitted with a half-processed image.
                        TextButton(onClick = onDismiss, enabled = !isReadOnly && !isUploadingQr.value) { Text("ยกเลิก") }
                        Button(
                            enabled = !isReadOnly && !isUploadingQr.value,
                            onClick = {
                                if (paymentMethod.value == "promptpay_link" && promptpayNumber.value.isBlank()) {
                                    saveError.value = "กรุณากรอกเบอร์ PromptPay"
                                } else if (paymentMethod.value == "qr_image" && displayQrName.value.isBlank()) {
                                    saveError.value = "กรุณาเลือกรูป QR"
                                } else {
                                    // Clear the last error before calling onSave, so a message
                                    // from an earlier failed attempt does not stay on screen after
                                    // a valid submit.
                                    saveError.value = null
                                    // The value sent as qrImageBase64 is the text held in
                                    // displayQrName, not the qrImageBase64Value bitmap, which only
                                    // feeds the preview. A blank value is sent as null.
                                    onSave(
                                        PaymentAccountFormInput(
                                            accountName = accountName.value,
                                            accountNumber = accountNumber.value,
                                            bankName = bankName.value,
                                            branchId = branchId.value,
                                            qrImageBase64 = displayQrName.value.takeIf { it.isNotBlank() },
                                            paymentMethod = paymentMethod.value,
                                            promptpayNumber = promptpayNumber.value,
                                            appliesToAllBranches = allBranches.value,
                                            isActive = isActive.value,
                                        ),
                                    )
                                }
                            },
                        ) {
                            Text("บันทึก")
                        }
                    }
                }
}
