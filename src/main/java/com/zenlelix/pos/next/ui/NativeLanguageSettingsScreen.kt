/*
 * Loads and saves the employee's UI language through WebPosClient and keeps NativeUiLanguage's
 * local record in step with the server. When the page opens, the effect either resends a locally
 * pending code through confirm or applies the code the server already holds. A tap goes through
 * choose, which marks the code pending before it launches the same confirm. The shared state
 * loading, saving, saved and error gates taps and drives the spinner, the check mark and the
 * messages.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

private val languageInk = Color(0xFF172B4E)
private val languageMuted = Color(0xFF71849B)
private val languageBlue = Color(0xFF176DED)

/**
 * The employee's UI language, kept on the server so every device shows the same one. A choice is
 * applied at once and stays pending until the server confirms it; a pending choice left by a failed
 * save is sent again when this page opens.
 */
@Composable
fun NativeLanguageSettingsScreen(client: WebPosClient, session: WebPosSession, onBack: () -> Unit, onTab: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The check mark follows this state, not the tapped code, so a row is only marked once
    // NativeUiLanguage reports that language.
    val language by NativeUiLanguage.state(context)
    // Starts true, so choose ignores taps until the first load has finished, whether it succeeds
    // or fails.
    var loading by remember(session.id) { mutableStateOf(true) }
    // The code being saved, or null when no save is running.
    var saving by remember(session.id) { mutableStateOf<String?>(null) }
    var saved by remember(session.id) { mutableStateOf(false) }
    var error by remember(session.id) { mutableStateOf<String?>(null) }

    // clearPending runs only after updateEmployeeLanguage returns, so a failed call leaves the
    // pending mark in place. applyRemote then receives the server's returned value, which is not
    // necessarily the tapped code.
    suspend fun confirm(code: String) {
        val stored = client.updateEmployeeLanguage(session, code)
        NativeUiLanguage.clearPending(context, session.tenantId, session.employeeId, code)
        NativeUiLanguage.applyRemote(context, session.tenantId, session.employeeId, stored)
    }

    fun choose(code: String) {
        // Ignores taps during the initial load and while a save is running, so choose never starts
        // a second save alongside another.
        if (loading || saving != null) return
        // The code is marked pending before the request is launched, so a failed save leaves it to
        // be sent again the next time this page opens.
        NativeUiLanguage.markPending(context, session.tenantId, session.employeeId, code)
        saving = code
        saved = false
        error = null
        scope.launch {
            try {
                confirm(code)
                saved = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Shows the server's error code, or "network_error" for any other exception. The
                // pending mark stays set.
                error = "บันทึกภาษาไม่สำเร็จ: ${(e as? WebPosApiException)?.code ?: "network_error"}"
            } finally {
                // Cleared in every outcome, which enables the rows again after either success or
                // failure.
                saving = null
            }
        }
    }

    // Reruns when the client or the session id changes. A pending code takes priority: if "lo" is
    // pending, it is sent and the server's current language is never fetched.
    LaunchedEffect(client, session.id) {
        try {
            val pending = NativeUiLanguage.pending(context, session.tenantId, session.employeeId)
            if (pending != null) confirm(pending)
            else NativeUiLanguage.applyRemote(context, session.tenantId, session.employeeId, client.employeeLanguage(session))
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = "โหลดภาษาจาก ZenleLix ไม่สำเร็จ: ${(e as? WebPosApiException)?.code ?: "network_error"}"
        } finally {
            // Reset in every outcome, so a failed load still shows the language rows, with the
            // error below them.
            loading = false
        }
    }

    Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
        Box(Modifier.fillMaxSize()) {
            // The 112dp bottom padding leaves room for the bottom menu, which is drawn over this
            // column.
            Column(
                Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 112.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onBack) { Text("←") }
                    Column(Modifier.weight(1f)) {
                        Text(nativeUiText("language.title", "เปลี่ยนภาษา"), color = languageInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        Text(nativeUiText("language.subtitle", "เลือกภาษาสำหรับเมนู Native POS"), color = languageMuted, fontSize = 11.sp)
                    }
                }
                if (loading) {
                    Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = languageBlue) }
                } else {
                    // Only these three codes are offered, so a stored language outside them leaves
                    // every row unmarked.
                    listOf("th" to "ไทย", "en" to "English", "lo" to "ລາວ").forEach { (code, label) ->
                        val selected = language == code
                        Surface(
                            Modifier.fillMaxWidth().clickable(enabled = saving == null) { choose(code) },
                            shape = RoundedCornerShape(16.dp),
                            color = Color.White,
                            border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) languageBlue else Color(0xFFE4EAF3))
                        ) {
                            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(label, Modifier.weight(1f), color = languageInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                // The row being saved shows a spinner in place of its check mark.
                                if (saving == code) CircularProgressIndicator(Modifier.size(18.dp), color = languageBlue, strokeWidth = 2.dp)
                                else if (selected) Text("✓", color = languageBlue, fontSize = 18.sp, fontWeight = FontWeight.Black)
                            }
                        }
                    }
                    // choose resets saved to false, so this message only refers to the most recent
                    // successful save.
                    if (saved) Text(nativeUiText("language.saved", "บันทึกภาษาให้พนักงานนี้ในทุกเครื่องแล้ว"), color = Color(0xFF178A50), fontSize = 12.sp)
                    error?.let { Text(it, color = Color(0xFFB33A49), fontSize = 12.sp) }
                }
            }
            // Placed after the column in the Box so it draws on top, aligned to the bottom edge.
            HomeBottomMenu(Modifier.align(Alignment.BottomCenter), "settings", onTab)
        }
    }
}
