/*
 * Keeps the branch's taxpayer register and issues tax invoices from it. A LaunchedEffect reloads
 * the register whenever appliedQuery or the refresh counter changes; deletes bump that counter,
 * and the save and issue helpers are handed it too. Issuing moves through two holders: setting
 * issueProfile opens a bill picker whose own effect loads bills, and picking a bill sets
 * selectedReceipt, which swaps in the PIN dialog whose button calls issue(). Adding a taxpayer
 * depends on a postal-code effect that supplies the area choices saveProfile requires before it
 * submits. All dialogs except delete share one error and success pair.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebTaxAddressOption
import com.zenlelix.pos.next.core.webpos.WebTaxProfileRow
import com.zenlelix.pos.next.core.webpos.WebTaxReceiptRow
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Day-first date followed by a 24-hour clock time.
 */
private val taxTimeFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

/**
 * Parses an ISO-8601 instant, converts it to the zone held in bangkok and formats it. If parsing
 * fails, runCatching hands back the raw string, so a malformed timestamp still shows as received.
 */
private fun taxTimeText(value: String): String =
    runCatching { Instant.parse(value).atZone(bangkok).format(taxTimeFormat) }.getOrDefault(value)

/**
 * Tax invoices: the taxpayer register (search, add, delete), then for a taxpayer a past bill is
 * picked and the invoice is issued with an Owner/Manager PIN and printed on the receipt printer.
 */
@Composable
fun NativeMoreTaxPage(client: WebPosClient, session: WebPosSession, onBack: () -> Unit, onTab: (String) -> Unit) {
    // Tied to this composition, so leaving the page cancels any save, issue or delete still in
    // flight.
    val scope = rememberCoroutineScope()
    // query follows the typing. Only appliedQuery, copied and trimmed when the search button is
    // pressed, keys the load, so typing on its own sends no request.
    var query by remember(session.id) { mutableStateOf("") }
    var appliedQuery by remember(session.id) { mutableStateOf("") }
    // Each increment reloads the register through the load effect.
    val refresh = remember { mutableIntStateOf(0) }
    var profiles by remember(session.id) { mutableStateOf<List<WebTaxProfileRow>>(emptyList()) }
    var loading by remember(session.id) { mutableStateOf(true) }
    val success = remember { mutableStateOf("") }
    // The empty string means no message, and the isNotBlank checks below decide where it appears.
    val error = remember { mutableStateOf("") }

    // Taxpayer form
    val addOpen = remember { mutableStateOf(false) }
    // Guards saveProfile against a second tap and locks the form while a save runs.
    val savingProfile = remember { mutableStateOf(false) }
    var entityType by remember { mutableStateOf("company") }
    var displayName by remember { mutableStateOf("") }
    var taxId by remember { mutableStateOf("") }
    var postalCode by remember { mutableStateOf("") }
    var addressLine by remember { mutableStateOf("") }
    // Area choices for the current postal code, filled by the postal-code effect.
    var addressOptions by remember { mutableStateOf<List<WebTaxAddressOption>>(emptyList()) }
    // The chosen area. saveProfile refuses to submit while this is null.
    var address by remember { mutableStateOf<WebTaxAddressOption?>(null) }

    // Issue flow: a profile, then one of its bills, then the PIN.
    val issueProfile = remember { mutableStateOf<WebTaxProfileRow?>(null) }
    // Non-null swaps the bill picker for the PIN dialog; cleared again when the PIN dialog is
    // cancelled.
    val selectedReceipt = remember { mutableStateOf<WebTaxReceiptRow?>(null) }
    var receiptQuery by remember { mutableStateOf("") }
    // As with the register search, only the applied copy keys the bill load.
    var appliedReceiptQuery by remember { mutableStateOf("") }
    var receipts by remember { mutableStateOf<List<WebTaxReceiptRow>>(emptyList()) }
    var receiptsLoading by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    // Locks the PIN dialog and blocks repeat issue() calls while an invoice request runs.
    val printing = remember { mutableStateOf(false) }

    // Delete
    val deleteProfile = remember { mutableStateOf<WebTaxProfileRow?>(null) }
    // Kept apart from error so the delete dialog shows only its own failure.
    val deleteErrorMessage = remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf(false) }

    // On a failed load the previous profiles stay listed; only the error text changes.
    LaunchedEffect(client, session.id, appliedQuery, refresh.intValue) {
        loading = true
        try {
            profiles = client.taxProfiles(session, appliedQuery)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Shows the API's error code when the failure is a WebPosApiException; any other
            // exception shows the fixed text network_error.
            error.value = "โหลดทะเบียนผู้เสียภาษีไม่สำเร็จ: ${(e as? WebPosApiException)?.code ?: "network_error"}"
        } finally {
            loading = false
        }
    }

    val picking = issueProfile.value
    // Keyed on the profile id, so opening the picker for another profile reloads. The request
    // itself is filtered only by appliedReceiptQuery, not by the profile.
    LaunchedEffect(client, session.id, picking?.id, appliedReceiptQuery) {
        // Closing the picker nulls picking, which restarts this effect only to stop here, leaving
        // the last bills in receipts.
        if (picking == null) return@LaunchedEffect
        receiptsLoading = true
        try {
            receipts = client.taxReceipts(session, appliedReceiptQuery)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = "โหลดบิลไม่สำเร็จ: ${(e as? WebPosApiException)?.code ?: "network_error"}"
        } finally {
            receiptsLoading = false
        }
    }

    // A full postal code brings its subdistrict, district and province choices.
    LaunchedEffect(client, session.id, postalCode) {
        // Every postal-code change drops the chosen area first, so an area from an earlier code
        // cannot be saved with a new one.
        address = null
        addressOptions = emptyList()
        // Only a full five-digit code triggers a lookup; with four digits typed, the choices stay
        // empty.
        if (postalCode.length != 5) return@LaunchedEffect
        try {
            addressOptions = client.taxAddressOptions(session, postalCode)
            // singleOrNull selects the area automatically when exactly one option comes back; with
            // several options, or none, address stays null until a chip is tapped.
            address = addressOptions.singleOrNull()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed lookup leaves no chips, so saveProfile keeps refusing until the postal code
            // changes.
            addressOptions = emptyList()
        }
    }

    // Clears the form for a fresh entry. Blanking a previously entered postal code also makes the
    // postal effect drop its area and choices.
    fun openAdd() {
        entityType = "company"
        displayName = ""
        taxId = ""
        postalCode = ""
        addressLine = ""
        error.value = ""
        addOpen.value = true
    }

    // Checks the form locally, then starts the save. area is copied into a local so the coroutine
    // sends the area chosen at tap time. Only the name and address are trimmed, because the tax id
    // field already holds digits alone.
    fun saveProfile() {
        if (savingProfile.value) return
        val area = address
        if (displayName.isBlank() || addressLine.isBlank() || area == null) {
            error.value = "กรุณากรอกชื่อ ที่อยู่ และเลือกพื้นที่จากรหัสไปรษณีย์"
            return
        }
        // The flag is set before launching, so the confirm button disables on the same frame as
        // the tap.
        savingProfile.value = true
        error.value = ""
        success.value = ""
        scope.launch {
            saveTaxProfileAndRefresh(
                client, session, entityType, displayName.trim(), taxId, addressLine.trim(), area.postalCode,
                area.subdistrict, area.district, area.province, addOpen, success, refresh, error, savingProfile,
            )
        }
    }

    // Needs both a profile and a bill, and returns early while a print is running. pin is cleared
    // once the helper returns.
    fun issue() {
        val profile = issueProfile.value ?: return
        val receipt = selectedReceipt.value ?: return
        if (printing.value) return
        printing.value = true
        error.value = ""
        success.value = ""
        scope.launch {
            printTaxInvoiceAndRefresh(client, session, profile, receipt, pin, success, selectedReceipt, issueProfile, refresh, error, printing)
            pin = ""
        }
    }

    // Calls the client directly. On success it closes the dialog, shows a message and bumps
    // refresh; on failure the dialog stays open with a message, and profile_has_invoices gets its
    // own wording.
    fun delete(profile: WebTaxProfileRow) {
        if (deleting) return
        deleting = true
        deleteErrorMessage.value = null
        scope.launch {
            try {
                client.deleteTaxProfile(session, profile.id)
                deleteProfile.value = null
                success.value = "ลบทะเบียนผู้เสียภาษีแล้ว"
                refresh.intValue += 1
            } catch (e: Exception) {
                deleteErrorMessage.value = when ((e as? WebPosApiException)?.code) {
                    "profile_has_invoices" -> "ลบไม่ได้ เพราะมีใบกำกับภาษีที่ออกให้รายการนี้แล้ว"
                    else -> "ลบไม่สำเร็จ: ${(e as? WebPosApiException)?.code ?: "network_error"}"
                }
            } finally {
                // Re-enables the dialog's buttons whichever way the call ended.
                deleting = false
            }
        }
    }

    // While the add form or the issue flow is open, errors show inside that dialog, so the page
    // hides its own copy.
    val dialogOpen = addOpen.value || issueProfile.value != null
    Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
        Box(Modifier.fillMaxSize()) {
            // The 112dp bottom padding lets the last row scroll above the bottom menu drawn over
            // the column.
            Column(
                Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 112.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onBack) { Text("‹ เพิ่มเติม") }
                    Column(Modifier.weight(1f)) {
                        Text(nativeUiText("more.tax", "ใบกำกับภาษี"), color = moreInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        Text(session.branchName + " · " + session.deviceCode, color = moreMuted, fontSize = 11.sp)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Typing is capped at 80 characters.
                    OutlinedTextField(value = query, onValueChange = { query = it.take(80) }, modifier = Modifier.weight(1f), label = { Text("ค้นหาชื่อ หรือเลขผู้เสียภาษี") }, singleLine = true)
                    Button(onClick = { appliedQuery = query.trim() }, colors = ButtonDefaults.buttonColors(containerColor = moreBlue)) { Text("ค้นหา") }
                }
                Button(onClick = { openAdd() }, colors = ButtonDefaults.buttonColors(containerColor = moreBlue)) {
                    Text("+ เพิ่มรายการใหม่", fontWeight = FontWeight.ExtraBold)
                }
                Text(
                    "ทะเบียนผู้เสียภาษี → เลือกบิลย้อนหลัง → ตรวจสอบสิทธิ์/PIN → พิมพ์ตามเครื่องที่ตั้งไว้ใน ZenleLix",
                    color = moreMuted,
                    fontSize = 10.sp,
                )
                if (success.value.isNotBlank()) Text(success.value, color = Color(0xFF178A50), fontSize = 12.sp)
                if (error.value.isNotBlank() && !dialogOpen) Text(error.value, color = Color(0xFFB33A49), fontSize = 12.sp)
                // Every reload, including one after a save or delete, replaces the list with the
                // loading block until it finishes.
                if (loading) {
                    LoadingBlock()
                } else {
                    // Column titles with their relative widths. As relative widths these weights total 3.7, so the
                    // columns get about 49%, 18% and 34% of the row.
                    TableHeader(listOf("ชื่อ / เลขผู้เสียภาษี" to 1.8f, "เคยออก" to 0.65f, "ดำเนินการ" to 1.25f))
                    // The empty note shows only after a load finishes with no rows, including a
                    // search that matched nothing.
                    if (profiles.isEmpty()) EmptyBlock("ยังไม่มีทะเบียนผู้เสียภาษี")
                    profiles.forEach { profile ->
                        Surface(shape = RoundedCornerShape(13.dp), color = Color.White) {
                            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1.8f)) {
                                    Text(profile.displayName, color = moreInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    Text(profile.taxId, color = moreMuted, fontSize = 10.sp)
                                }
                                // Number of invoices already issued to this taxpayer, as the
                                // server reports it.
                                Text(profile.invoiceCount.toString(), Modifier.weight(0.65f), color = moreInk, fontSize = 12.sp)
                                Row(Modifier.weight(1.25f)) {
                                    // Both issue holders are handed to SelectIssueProfileAction;
                                    // the dialogs below react only to those two values.
                                    TextButton(onClick = SelectIssueProfileAction(profile, issueProfile, selectedReceipt)) {
                                        Text("ออกใบกำกับ", color = moreBlue, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                                    }
                                    // ARGB literal with alpha 0xFF, so fully opaque. It is not one of the shared more* colours, so
                                    // palette edits there do not reach it.
                                    TextButton(onClick = PrepareProfileDeleteAction(profile, deleteErrorMessage, deleteProfile)) {
                                        Text("ลบ", color = Color(0xFFB13F4C), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Drawn after the column in the Box, so it overlays the bottom of the list.
            HomeBottomMenu(Modifier.align(Alignment.BottomCenter), "history", onTab)
        }
    }

    // Back and outside taps close the form only when no save is running. Closing it after a
    // successful save is left to saveTaxProfileAndRefresh, which receives addOpen.
    if (addOpen.value) {
        AlertDialog(
            onDismissRequest = { if (!savingProfile.value) addOpen.value = false },
            title = {
                Column {
                    Text("เพิ่มข้อมูลผู้เสียภาษี", fontWeight = FontWeight.ExtraBold)
                    Text("ฟอร์มเดียวกับ ZenleLix · เลือกพื้นที่จากรหัสไปรษณีย์", color = moreMuted, fontSize = 10.sp)
                }
            },
            text = {
                val enabled = !savingProfile.value
                Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The two chips are exclusive because both read and write the single
                        // entityType value.
                        FilterChip(selected = entityType == "company", onClick = { entityType = "company" }, label = { Text("นิติบุคคล") }, enabled = enabled)
                        FilterChip(selected = entityType == "individual", onClick = { entityType = "individual" }, label = { Text("บุคคลธรรมดา") }, enabled = enabled)
                    }
                    // Typing is capped at 160 characters.
                    OutlinedTextField(value = displayName, onValueChange = { displayName = it.take(160) }, modifier = Modifier.fillMaxWidth(), enabled = enabled, label = { Text("ชื่อสำหรับออกภาษี") }, singleLine = true)
                    // The 13-digit rule is checked by the server; the field only keeps digits.
                    OutlinedTextField(value = taxId, onValueChange = { taxId = it.filter(Char::isDigit).take(13) }, modifier = Modifier.fillMaxWidth(), enabled = enabled, label = { Text("เลขผู้เสียภาษี 13 หลัก") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    // Digits only, at most five, so a complete entry is exactly the length the
                    // postal effect waits for.
                    OutlinedTextField(value = postalCode, onValueChange = { postalCode = it.filter(Char::isDigit).take(5) }, modifier = Modifier.fillMaxWidth(), enabled = enabled, label = { Text("รหัสไปรษณีย์") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    // Selection compares options with equals, so after a single-option lookup that
                    // chip already shows as selected.
                    addressOptions.forEach { option ->
                        FilterChip(
                            selected = address == option,
                            onClick = { address = option },
                            label = { Text("${option.subdistrict} · ${option.district} · ${option.province}", fontSize = 11.sp) },
                            enabled = enabled,
                        )
                    }
                    // Capped at 300 characters and at least two lines tall.
                    OutlinedTextField(value = addressLine, onValueChange = { addressLine = it.take(300) }, modifier = Modifier.fillMaxWidth(), enabled = enabled, label = { Text("ที่อยู่ผู้เสียภาษี (บ้านเลขที่ / หมู่ / ถนน / อาคาร)") }, minLines = 2)
                    if (error.value.isNotBlank()) Text(error.value, color = Color(0xFFB33A49), fontSize = 12.sp)
                }
            },
            confirmButton = {
                Button(onClick = { saveProfile() }, enabled = !savingProfile.value, colors = ButtonDefaults.buttonColors(containerColor = moreBlue)) {
                    if (savingProfile.value) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp) else Text("บันทึก")
                }
            },
            dismissButton = { TextButton(onClick = { addOpen.value = false }, enabled = !savingProfile.value) { Text("ยกเลิก") } },
        )
    }

    val profile = issueProfile.value
    val receipt = selectedReceipt.value
    // The bill picker shows while a profile is chosen but no bill is. Picking a bill replaces it
    // with the PIN dialog, and cancelling the PIN dialog brings the picker back with its loaded
    // bills.
    if (profile != null && receipt == null) {
        AlertDialog(
            onDismissRequest = { issueProfile.value = null },
            title = {
                Column {
                    Text(profile.displayName, fontWeight = FontWeight.ExtraBold)
                    Text(profile.taxId, color = moreMuted, fontSize = 10.sp)
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(value = receiptQuery, onValueChange = { receiptQuery = it.take(40) }, modifier = Modifier.weight(1f), label = { Text("ค้นหาเลขบิล") }, singleLine = true)
                        OutlinedButton(onClick = { appliedReceiptQuery = receiptQuery.trim() }) { Text("ค้นหา") }
                    }
                    if (error.value.isNotBlank()) Text(error.value, color = Color(0xFFB33A49), fontSize = 12.sp)
                    // Capped at 360dp and scrollable, so a long bill list cannot push the dialog
                    // off screen.
                    Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (receiptsLoading) LoadingBlock()
                        else if (receipts.isEmpty()) EmptyBlock("ไม่พบบิล")
                        else receipts.forEach { row ->
                            // A bill that already has an invoice cannot be picked again.
                            val issued = row.invoiceNo != null
                            // Picking clears the PIN and any error, so the PIN dialog opens empty.
                            Surface(
                                Modifier.fillMaxWidth().clickable(enabled = !issued) { pin = ""; error.value = ""; selectedReceipt.value = row },
                                shape = RoundedCornerShape(11.dp),
                                color = if (issued) Color(0xFFF1F4F8) else Color(0xFFF7FAFE),
                            ) {
                                Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(row.orderNo, color = moreInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                        // Issued bills also show their invoice number after the
                                        // time.
                                        Text(taxTimeText(row.createdAt) + if (issued) " · ${row.invoiceNo}" else "", color = moreMuted, fontSize = 10.sp)
                                    }
                                    Column(horizontalAlignment = Alignment.End) {
                                        Text("฿" + row.total.bahtText(), color = moreBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                        Text("VAT " + row.taxTotal.bahtText(), color = moreMuted, fontSize = 10.sp)
                                    }
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { issueProfile.value = null }) { Text("ปิด") } },
        )
    }

    // Shown once both a profile and a bill are set.
    if (profile != null && receipt != null) {
        AlertDialog(
            onDismissRequest = { if (!printing.value) selectedReceipt.value = null },
            title = { Text("${profile.displayName} · ${receipt.orderNo}", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("รวม ฿${receipt.total.bahtText()} · VAT ${receipt.taxTotal.bahtText()}", color = moreInk, fontSize = 12.sp)
                    // The PIN is masked as typed and limited to six digits.
                    OutlinedTextField(
                        value = pin,
                        onValueChange = { pin = it.filter(Char::isDigit).take(6) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !printing.value,
                        label = { Text("PIN Owner/Manager") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                    if (error.value.isNotBlank()) Text(error.value, color = Color(0xFFB33A49), fontSize = 12.sp)
                }
            },
            confirmButton = {
                Button(onClick = { issue() }, enabled = !printing.value && pin.isNotBlank(), colors = ButtonDefaults.buttonColors(containerColor = moreBlue)) {
                    if (printing.value) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    else Text("ออกใบกำกับ", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = { TextButton(onClick = { selectedReceipt.value = null }, enabled = !printing.value) { Text("ยกเลิก") } },
        )
    }

    // Open while deleteProfile holds a row. It closes on a successful delete or on cancel, and
    // both dismiss paths are blocked while a delete runs.
    deleteProfile.value?.let { target ->
        AlertDialog(
            onDismissRequest = { if (!deleting) deleteProfile.value = null },
            title = { Text("ลบ ${target.displayName}", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(target.taxId, color = moreMuted, fontSize = 12.sp)
                    deleteErrorMessage.value?.let { Text(it, color = Color(0xFFB33A49), fontSize = 12.sp) }
                }
            },
            confirmButton = {
                Button(onClick = { delete(target) }, enabled = !deleting, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB13F4C))) {
                    if (deleting) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp) else Text("ลบ")
                }
            },
            dismissButton = { TextButton(onClick = { deleteProfile.value = null }, enabled = !deleting) { Text("ยกเลิก") } },
        )
    }
}
