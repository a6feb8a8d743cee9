package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsSnapshot
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlinx.coroutines.launch

private val paySettingsInk = Color(0xFF172B4E)

private val paySettingsMuted = Color(0xFF71849B)

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun NativePaymentSettingsScreen(
    pin: String,
    client: WebPosClient,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var isLoading by remember { mutableStateOf(true) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var infoText by remember { mutableStateOf("") }
    var session by remember { mutableStateOf<WebPosSession?>(null) }
    var snapshot by remember { mutableStateOf<WebPaymentSettingsSnapshot?>(null) }
    // first() throws if PAYMENT_SETTINGS_TYPES is empty, so that list must hold at least one
    // entry.
    var selectedType by remember { mutableStateOf(PAYMENT_SETTINGS_TYPES.first().code) }
    var showAddChooser by remember { mutableStateOf(false) }
    var editAccount by remember { mutableStateOf<WebPaymentSettingsAccount?>(null) }
    var pendingAction by remember { mutableStateOf<String?>(null) }

    val uiState = rememberNativePaymentSettingsUiState()

    // Only failures whose message contains "Invalid POS PIN", in any case, are replaced with a
    // message asking the user to sign in again. A null message never matches, and any other error
    // passes through unchanged.
    fun mapSessionError(error: Throwable): Throwable {
        return if (error.message?.contains("Invalid POS PIN", ignoreCase = true) == true) {
            IllegalStateException("PIN ไม่ถูกต้อง กรุณาเข้าสู่ระบบ POS ใหม่")
        } else {
            error
        }
    }

    suspend fun reloadSnapshot() {
        errorText = null
        isLoading = true
        try {
            val activeSession = session
            if (activeSession == null) {
                // The session is created from the PIN only while none is held, and it is then
                // reused by every later reload. If fromPin throws, session stays null and the next
                // reload tries again. If only getPaymentSettings throws, the new session is kept.
                val nextSession = WebPosSession.fromPin(client, pin)
                session = nextSession
                snapshot = client.getPaymentSettings(nextSession)
            } else {
                snapshot = client.getPaymentSettings(activeSession)
            }
        } catch (error: Throwable) {
            // The generic load-failure text is used only when the mapped error has no message.
            errorText = mapSessionError(error).message ?: "โหลดข้อมูลชำระเงินไม่สำเร็จ"
        } finally {
            isLoading = false
        }
    }

    // This wraps one save task. The string it returns becomes infoText. Dialog and delete state
    // are cleared only when the task succeeds, so a failed save leaves the chooser, edit target
    // and pending delete open for another try.
    fun runSaveAction(actionLabel: String, task: suspend () -> String) {
        scope.launch {
            pendingAction = actionLabel
            errorText = null
            infoText = ""
            try {
                infoText = task()
                showAddChooser = false
                editAccount = null
                uiState.pendingDeleteAccount = null
                // reloadSnapshot catches its own errors, so a failed reload shows a load error,
                // not a save error. It clears errorText but leaves the success text from the task
                // in place.
                reloadSnapshot()
            } catch (error: Throwable) {
                errorText = mapSessionError(error).message ?: "บันทึกไม่สำเร็จ"
            } finally {
                // pendingAction is cleared only after the reload has finished, so isBusy stays
                // true for the whole save-and-refresh round trip.
                pendingAction = null
            }
        }
    }

    // This runs on first composition and again whenever pin changes. Each run reuses a session
    // that is already held instead of building a new one.
    LaunchedEffect(pin) {
        reloadSnapshot()
    }

    val isBusy = pendingAction != null
    val displayAccounts = snapshot?.accounts ?: emptyList()
    // associateBy keeps the last overview entry for each code, so a duplicate code hides the
    // earlier entry.
    val overviewMap = snapshot?.overview.orEmpty().associateBy { it.code }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    TextButton(onClick = onBack) {
                        changeButtonLabel()
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        }
    ) { padding ->
        LazyColumn(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 18.dp),
            contentPadding = PaddingValues(start = 0.dp, end = 0.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onBack) {
                        changeButtonLabel()
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = "ตั้งค่าชำระเงิน",
                            color = paySettingsInk,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Text(
                            text = "บัญชีรับโอน / PromptPay / QR ชุดเดียวกับ ZenleLix",
                            color = paySettingsMuted,
                            fontSize = 11.sp
                        )
                    }
                }
            }
            item { settingsHeader() }

            if (isLoading) {
                item { loadingIndicator() }
            } else {
                // The not-ready notice needs a loaded snapshot. When a load fails, snapshot stays
                // null and only the error text appears.
                snapshot?.takeIf { !it.ready }?.let {
                    item { notReadyNotice() }
                }

                item {
                    renderActionsSection(
                        scope,
                        isLoading,
                        selectedType,
                        client,
                        session,
                        snapshot,
                        errorText,
                        { errorText = it },
                        { isLoading = false },
                        { selectedType = it },
                        { showAddChooser = true }
                    )
                }

                if (isBusy) {
                    item {
                        renderExtraSection(
                            displayAccounts,
                            isBusy,
                            pendingAction,
                            infoText,
                            ::runSaveAction,
                            { infoText = it }
                        )
                    }
                } else {
                    item { disabledAccountsNotice() }
                }

                // A null snapshot counts as having no accounts, so the empty notice also shows
                // after a failed first load.
                if (displayAccounts.isEmpty()) {
                    item { emptyAccountsNotice() }
                } else {
                    // Lazy list keys must be unique, so two accounts with the same id make the
                    // list throw.
                    items(displayAccounts.size, key = { index -> displayAccounts[index].id }) { index ->
                        val account = displayAccounts[index]
                        accountRow(
                            account = account,
                            overviewMap = overviewMap,
                            isBusy = isBusy,
                            pendingAction = pendingAction,
                            scope = scope,
                            client = client,
                            session = session,
                            reloadSnapshot = { reloadSnapshot() },
                            runSaveAction = ::runSaveAction,
                            setEditAccount = { editAccount = it },
                            setPendingDeleteAccount = { uiState.pendingDeleteAccount = it }
                        )
                    }
                }
            }

            // The info and error banners sit outside the isLoading branch, so they stay visible
            // while a reload is running. isNotBlank hides text made only of whitespace.
            if (infoText.isNotBlank()) {
                item {
                    Surface(
                        shape = RoundedCornerShape(13.dp),
                        color = Color(0xFFEAF8EF)
                    ) {
                        Text(
                            text = infoText,
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            color = Color(0xFF177A48),
                            fontSize = 12.sp
                        )
                    }
                }
            }

            errorText?.let {
                item {
                    Surface(
                        shape = RoundedCornerShape(13.dp),
                        color = Color(0xFFFFEEEE)
                    ) {
                        Text(
                            text = it,
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            color = Color(0xFFB13F4C),
                            fontSize = 12.sp
                        )
                    }
                }
            }

            item { settingsFooter() }
        }
    }
}

@Composable
private fun settingsHeader() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = "เพิ่มบัญชีจากแบบฟอร์มเดิมของหลังบ้าน ส่วน QR อัตโนมัติจะบันทึกแบบเพิ่มอย่างเดียวตาม ZenleLix",
            modifier = Modifier.weight(1f),
            color = paySettingsMuted,
            fontSize = 11.sp
        )
    }
    Spacer(modifier = Modifier.height(8.dp))
}

@Composable
private fun loadingIndicator() {
    androidx.compose.material3.CircularProgressIndicator(
        modifier = Modifier.padding(vertical = 18.dp),
        color = WebPosGreen
    )
}

@Composable
private fun notReadyNotice() {
    Surface(
        shape = RoundedCornerShape(13.dp),
        color = Color(0xFFFFF3EA),
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(
            text = "ยังไม่พร้อมใช้งาน: ตรวจว่าหลังบ้านเป็น ZenleLix และเวอร์ชันหน้าตั้งค่าชำระเงินตรงกัน",
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            color = Color(0xFF8A4A19),
            fontSize = 12.sp
        )
    }
}

@Composable
private fun disabledAccountsNotice() {
    Surface(
        shape = RoundedCornerShape(13.dp),
        color = Color(0xFFF2F6FB)
    ) {
        Text(
            text = "ระบบบัญชีโอนต้องเปิดใช้ automatic payment และมี operation เพิ่มบัญชี/ลบบัญชีพร้อมกัน แบบเดียวกับ ZenleLix",
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            color = paySettingsMuted,
            fontSize = 11.sp
        )
    }
}

@Composable
private fun emptyAccountsNotice() {
    Surface(
        shape = RoundedCornerShape(13.dp),
        color = Color(0xFFF7FAFD)
    ) {
        Text(
            text = "ยังไม่มีบัญชี ใช้ปุ่ม + เพิ่มบัญชี หรือเพิ่ม QR อัตโนมัติของ EASYSLIP ขึ้นมาก่อน",
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            color = paySettingsInk,
            textAlign = TextAlign.Center,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun settingsFooter() {
    Spacer(modifier = Modifier.height(6.dp))
    Text(
        text = "หน้าแอปควรรอ database verification ก่อนยืนยันบิล สถานะ RECEIPT/ตรวจสอบ จะอ่านจาก backend เดียวกับ ZenleLix",
        color = paySettingsMuted,
        fontSize = 11.sp
    )
}
