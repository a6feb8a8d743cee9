package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSettingsBranch
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val branchInk = Color(0xFF172B4E)
private val branchMuted = Color(0xFF71849B)
private val branchBlue = Color(0xFF176DED)

@Composable
fun NativeBranchSettingsScreen(client: WebPosClient, session: WebPosSession, onBack: () -> Unit, onTab: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val loading = remember(session.id) { mutableStateOf(true) }
    val rows = remember(session.id) { mutableStateOf<List<WebSettingsBranch>>(emptyList()) }
    val canManage = remember(session.id) { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The branch being edited; a blank id is a new branch.
    val edit = remember(session.id) { mutableStateOf<WebSettingsBranch?>(null) }
    val code = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val active = remember { mutableStateOf(true) }

    fun openEditor(branch: WebSettingsBranch) {
        edit.value = branch
        code.value = branch.code
        name.value = branch.name
        address.value = branch.address
        active.value = branch.active
        notice.value = ""
        error.value = ""
    }

    LaunchedEffect(client, session.id) {
        reloadBranches(scope, client, session, loading, rows, canManage, error)
    }

    Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
        Box(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 112.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onBack, content = settingsBackButtonText)
                    Column(Modifier.weight(1f)) {
                        Text(nativeUiText("settings.branches", "เพิ่มสาขา"), color = branchInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        Text(nativeUiText("settings.branches.subtitle", "เพิ่ม แก้ไข และปิดใช้งานสาขา · ใช้ข้อมูลชุดเดียวกับ ZenleLix"), color = branchMuted, fontSize = 11.sp)
                    }
                }
                if (canManage.value && edit.value == null) {
                    Button(
                        onClick = { openEditor(WebSettingsBranch(id = "", code = "", name = "", address = "", active = true)) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value && !loading.value,
                        colors = ButtonDefaults.buttonColors(containerColor = branchBlue),
                        content = addBranchButtonText
                    )
                }
                val original = edit.value
                if (original != null) {
                    Surface(shape = RoundedCornerShape(18.dp), color = Color.White) {
                        Column(Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            OutlinedTextField(value = code.value, onValueChange = { code.value = it.take(40) }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = branchCodeLabel, singleLine = true)
                            OutlinedTextField(value = name.value, onValueChange = { name.value = it.take(120) }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = branchNameLabel, singleLine = true)
                            OutlinedTextField(value = address.value, onValueChange = { address.value = it.take(500) }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = branchAddressLabel, minLines = 2)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(if (active.value) "ใช้งาน" else "ปิดใช้งาน", Modifier.weight(1f), color = branchInk)
                                Switch(checked = active.value, onCheckedChange = { active.value = it }, enabled = !busy.value)
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedButton(onClick = { edit.value = null }, modifier = Modifier.weight(1f), enabled = !busy.value, content = branchCancelButtonText)
                                Button(
                                    onClick = {
                                        if (code.value.isBlank() || name.value.isBlank()) {
                                            error.value = "กรุณาระบุรหัสและชื่อสาขา"
                                        } else {
                                            busy.value = true
                                            error.value = ""
                                            notice.value = ""
                                            scope.launch { saveBranchEdit(client, session, original, code, name, address, active, edit, notice, scope, loading, rows, canManage, error, busy) }
                                        }
                                    },
                                    modifier = Modifier.weight(1f),
                                    enabled = !busy.value,
                                    colors = ButtonDefaults.buttonColors(containerColor = branchBlue),
                                    content = branchSaveButtonText
                                )
                            }
                        }
                    }
                }
                if (notice.value.isNotBlank()) Text(notice.value, color = Color(0xFF178A50), fontSize = 12.sp)
                if (error.value.isNotBlank()) Text(error.value, color = Color(0xFFB33A49), fontSize = 12.sp)
                if (loading.value) {
                    Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = branchBlue)
                    }
                }
                rows.value.forEach { row ->
                    Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(row.name, Modifier.weight(1f), color = branchInk, fontWeight = FontWeight.Bold)
                                Text(
                                    if (row.active) "ใช้งาน" else "ปิดใช้งาน",
                                    color = Color(if (row.active) 0xFF168452 else 0xFF68778A),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            Text(listOf(row.code, row.address).filter { it.isNotBlank() }.joinToString(" · "), color = branchMuted, fontSize = 12.sp)
                            if (canManage.value) {
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    TextButton(onClick = { openEditor(row) }, enabled = !busy.value, content = branchEditButtonText)
                                    if (row.active) {
                                        TextButton(
                                            onClick = {
                                                busy.value = true
                                                error.value = ""
                                                notice.value = ""
                                                scope.launch { deactivateBranch(client, session, row, notice, scope, loading, rows, canManage, error, busy) }
                                            },
                                            enabled = !busy.value,
                                            content = branchDisableButtonText
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            HomeBottomMenu(Modifier.align(Alignment.BottomCenter), "settings", onTab)
        }
    }
}

/**
 * Loads the branch snapshot in the screen's scope. A failure leaves the shown list as it was and
 * reports its reason in error.
 */
internal fun reloadBranches(
    scope: CoroutineScope,
    client: WebPosClient,
    session: WebPosSession,
    loading: MutableState<Boolean>,
    rows: MutableState<List<WebSettingsBranch>>,
    canManage: MutableState<Boolean>,
    error: MutableState<String>,
) {
    scope.launch {
        loading.value = true
        try {
            val snapshot = fetchNativeBranchesSnapshot(client, session)
            rows.value = snapshot.branches
            canManage.value = snapshot.canManage
        } catch (exc: CancellationException) {
            throw exc
        } catch (exc: Exception) {
            val reason = (exc as? WebPosApiException)?.code ?: exc.message.orEmpty()
            error.value = "โหลดสาขาไม่สำเร็จ: $reason"
        } finally {
            loading.value = false
        }
    }
}
