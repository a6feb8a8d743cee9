/*
 * Shows a help-center screen that either opens a new support conversation or chats in the one that
 * is still open, with backup contact buttons. NativeHelpCenterScreen holds every piece of state as
 * remembered MutableState keyed on the session id, and hands those holders to refresh and
 * createSupportConversation, which write results back into them. refresh runs once per session and
 * again on demand, loading the conversation list and then the messages of the first conversation
 * whose status is not "closed". SupportActiveChatPanel is stateless apart from its scroll position
 * and reports edits, sends, refreshes and closes through callbacks. A shared busy flag is set
 * before each write action and cleared afterwards, which disables the action buttons in between.
 */
package com.zenlelix.pos.next.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSupportConversationHead
import com.zenlelix.pos.next.core.webpos.WebSupportConversationSnapshot
import com.zenlelix.pos.next.core.webpos.WebSupportMessage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val helpInk = Color(0xFF172B4E); internal val helpMuted = Color(0xFF71849B); internal val helpBlue = Color(0xFF176DED); private val helpBackground = Color(0xFFF5F9FF)
/**
 * Formats as two-digit day/month/year and 24-hour time, converted to the fixed Asia/Bangkok zone
 * whatever the device zone is.
 */
private val helpTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yy HH:mm", Locale.US).withZone(ZoneId.of("Asia/Bangkok"))
/**
 * Expects an ISO-8601 instant string; if parsing or formatting throws, the raw input is shown
 * instead, so a bad timestamp never breaks the message list.
 */
internal fun supportTime(value: String): String = try { helpTimeFormat.format(Instant.parse(value)) } catch (_: Throwable) { value }
/**
 * Matching ignores case, "active" and "open" share one label, and any unknown status is shown as
 * received.
 */
private fun supportStatus(value: String) = when (value.lowercase(Locale.US)) { "active", "open" -> "กำลังสนทนา"; "closed" -> "ปิดการสนทนาแล้ว"; "waiting_store" -> "รอร้านค้าตอบกลับ"; "waiting_it" -> "รอทีม IT ตอบกลับ"; else -> value }
/**
 * The back arrow calls onBack, and onTab is passed to the bottom menu.
 */
@Composable fun NativeHelpCenterScreen(client: WebPosClient, session: WebPosSession, onBack: () -> Unit, onTab: (String) -> Unit) {
    // A nonzero bottom IME inset means the soft keyboard is showing; this hides the bottom menu
    // further down.
    val context = LocalContext.current; val scope = rememberCoroutineScope(); val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Every holder is keyed on session.id, so switching sessions discards drafts, chat and errors
    // and starts a fresh load.
    val heads = remember(session.id) { mutableStateOf(emptyList<WebSupportConversationHead>()) }; val chat = remember(session.id) { mutableStateOf<WebSupportConversationSnapshot?>(null) }
    val loading = remember(session.id) { mutableStateOf(true) }; val busy = remember(session.id) { mutableStateOf(false) }; val error = remember(session.id) { mutableStateOf<String?>(null) }
    // The contact name starts from the session's cashier name but can be edited before a
    // conversation is created.
    val sendError = remember(session.id) { mutableStateOf<String?>(null) }; val subject = remember(session.id) { mutableStateOf("") }; val cashier = remember(session.id) { mutableStateOf(session.cashierName) }
    val draft = remember(session.id) { mutableStateOf("") }
    // Runs the first load once per session id, launched on the remembered scope rather than the
    // effect's own coroutine.
    LaunchedEffect(session.id) { refresh(scope, client, session, loading, heads, chat, error) }
    // The first conversation that isn't closed is the active one.
    val head = heads.value.firstOrNull { it.status != "closed" }
    Surface(modifier = Modifier.fillMaxSize(), color = helpBackground) {
        Column(modifier = Modifier.fillMaxSize().imePadding()) {
            // The subtitle switches to the chat wording as soon as a non-closed conversation
            // exists.
            Row(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(start = 12.dp, top = 8.dp, end = 16.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) { TextButton(onBack) { Text("‹", fontSize = 34.sp, color = helpBlue) }; Column(Modifier.weight(1f)) { Text("ศูนย์ช่วยเหลือ", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = helpInk); Text(if (head == null) "Acme Support · LINE · โทรศัพท์" else "แชทกับทีม Acme Support", fontSize = 11.sp, color = helpMuted) } }
            // Both messages share one banner; when error and sendError are both set, only error is
            // shown and error colours are used.
            if (error.value != null || sendError.value != null) Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 4.dp), shape = RoundedCornerShape(12.dp), color = Color(if (error.value != null) 0xFFFFEEF1 else 0xFFEAF8F0)) { Text(error.value ?: sendError.value.orEmpty(), modifier = Modifier.padding(11.dp), color = Color(if (error.value != null) 0xFFB33A49 else 0xFF178A50), fontSize = 12.sp) }
            // The spinner replaces both panels whenever loading is true, including during a manual
            // refresh, so the chat disappears until the reload finishes.
            if (loading.value) Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = helpBlue) }
            else if (head != null) SupportActiveChatPanel(head, chat.value?.takeIf { it.id == head.id }?.messages.orEmpty(), draft.value, { draft.value = it.take(4000) }, busy.value, { val text = draft.value.trim(); if (text.isNotBlank() && !busy.value) { busy.value = true; scope.launch { sendSupportMessage(client, session, head, text, draft, chat, heads, error, busy) } } }, { refresh(scope, client, session, loading, heads, chat, error) }, { if (!busy.value) { busy.value = true; scope.launch { closeSupportConversation(client, session, head, draft, chat, sendError, heads, error, busy) } } }, modifier = Modifier.weight(1f))
            else Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp, 10.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The start button needs at least two non-space characters in both fields, so a
                // subject of " a " (trimmed to "a") keeps it disabled. Subject and name are capped
                // at 180 and 120 characters, and the disabled state is what prevents a second tap
                // while busy.
                Surface(shape = RoundedCornerShape(18.dp), color = Color.White) { Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { Text("เปิดเรื่องใหม่กับ IT Support", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, color = helpInk); OutlinedTextField(subject.value, { subject.value = it.take(180) }, modifier = Modifier.fillMaxWidth(), label = { Text("หัวข้อปัญหา") }); OutlinedTextField(cashier.value, { cashier.value = it.take(120) }, modifier = Modifier.fillMaxWidth(), label = { Text("ชื่อผู้ติดต่อ") }); Button({ busy.value = true; scope.launch { createSupportConversation(client, session, subject, cashier, heads, chat, sendError, error, busy) } }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value && subject.value.trim().length >= 2 && cashier.value.trim().length >= 2, colors = ButtonDefaults.buttonColors(containerColor = helpBlue)) { Text("เริ่มสนทนา") } } }
                // runCatching swallows any failure to start the activity, for example when no
                // installed app handles the intent, so the tap just does nothing.
                Surface(shape = RoundedCornerShape(18.dp), color = Color.White) { Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { Text("ช่องทางสำรอง", fontWeight = FontWeight.ExtraBold, color = helpInk); OutlinedButton({ runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/line"))) } }, modifier = Modifier.fillMaxWidth()) { Text("เปิด LINE Support") }; OutlinedButton({ runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:0990000000"))) } }, modifier = Modifier.fillMaxWidth()) { Text("โทร 099-000-0000") } } }
            }
            // The bottom menu is hidden while the keyboard is up, so the composer keeps the space
            // above the keyboard that imePadding leaves.
            if (!imeVisible) HomeBottomMenu(active = "settings", onTab = onTab)
        }
    }
}
/**
 * Sets loading before the calls and clears it in finally, so the spinner always goes away. The
 * chat snapshot is fetched only for the first non-closed head and set to null when there is none.
 * Cancellation is rethrown so the coroutine stops normally, while any other exception becomes a
 * message showing the API error code or "network_error". sendError is left unchanged.
 */
private fun refresh(scope: kotlinx.coroutines.CoroutineScope, client: WebPosClient, session: WebPosSession, loading: MutableState<Boolean>, heads: MutableState<List<WebSupportConversationHead>>, chat: MutableState<WebSupportConversationSnapshot?>, error: MutableState<String?>) { scope.launch { loading.value = true; try { val list = client.supportConversations(session); heads.value = list; val active = list.firstOrNull { it.status != "closed" }; chat.value = active?.let { client.supportConversation(session, it.id) }; error.value = null } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = "โหลดศูนย์ช่วยเหลือไม่สำเร็จ: ${(e as? WebPosApiException)?.code ?: "network_error"}" } finally { loading.value = false } } }
/**
 * Creates the conversation, clears only the subject, and then reloads the list and active snapshot
 * the same way refresh does, without touching loading. Failures write the bare error code or
 * "network_error" into error, with no prefix, and busy is cleared in finally on every path.
 */
private suspend fun createSupportConversation(client: WebPosClient, session: WebPosSession, subject: MutableState<String>, cashier: MutableState<String>, heads: MutableState<List<WebSupportConversationHead>>, chat: MutableState<WebSupportConversationSnapshot?>, sendError: MutableState<String?>, error: MutableState<String?>, busy: MutableState<Boolean>) { try { client.createSupportConversation(session, subject.value.trim(), cashier.value.trim()); subject.value = ""; val list = client.supportConversations(session); heads.value = list; chat.value = list.firstOrNull { it.status != "closed" }?.let { client.supportConversation(session, it.id) }; sendError.value = null; error.value = null } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = (e as? WebPosApiException)?.code ?: "network_error" } finally { busy.value = false } }
/**
 * Renders the open conversation: a header with subject, status label and optional assignee; a
 * message list; and a composer. The effect is keyed on the conversation id and the last message
 * id, so it jumps to the newest message when the chat opens or a message is appended, but not on
 * other recompositions. Items are keyed by message id, which must be unique within the list.
 * Messages from "cashier" sit on the right in the accent colour with the tight corner at
 * bottom-end. Messages from "system" get their own tint, and all others sit on the left with the
 * tight corner at bottom-start. Send needs a non-blank draft and no action in progress.
 */
@Composable fun SupportActiveChatPanel(head: WebSupportConversationHead, messages: List<WebSupportMessage>, draft: String, onDraftChange: (String) -> Unit, busy: Boolean, onSend: () -> Unit, onRefresh: () -> Unit, onClose: () -> Unit, modifier: Modifier = Modifier) { val listState = rememberLazyListState(); LaunchedEffect(head.id, messages.lastOrNull()?.id) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex) }; Column(modifier = modifier.fillMaxWidth().testTag("support-active-chat"), verticalArrangement = Arrangement.Top) { Surface(modifier = Modifier.fillMaxWidth().padding(16.dp, 6.dp), shape = RoundedCornerShape(18.dp), color = Color.White) { Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) { Column(modifier = Modifier.weight(1f)) { Text(head.subject, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = helpInk, maxLines = 2); Text("${supportStatus(head.status)}${head.assignedUserName?.let { " · $it" }.orEmpty()}", fontSize = 11.sp, color = helpMuted) }; TextButton(onRefresh, enabled = !busy) { Text("รีเฟรช") } } }; LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().testTag("support-message-list"), state = listState, contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { items(messages, key = { it.id }) { message -> val mine = message.senderRole == "cashier"; Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) { Surface(modifier = Modifier.fillMaxWidth(0.82f), shape = RoundedCornerShape(16.dp, 16.dp, if (mine) 4.dp else 16.dp, if (mine) 16.dp else 4.dp), color = if (mine) helpBlue else if (message.senderRole == "system") Color(0xFFE0F2FE) else Color.White) { Column(Modifier.padding(12.dp, 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(message.body, fontSize = 13.sp, lineHeight = 19.sp, color = if (mine) Color.White else helpInk); Text("${message.senderName} · ${supportTime(message.createdAt)}", fontSize = 10.sp, color = if (mine) Color.White.copy(.75f) else helpMuted) } } } } }; Surface(Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 3.dp) { Column(Modifier.fillMaxWidth().padding(start = 14.dp, top = 8.dp, end = 14.dp, bottom = 6.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) { Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) { OutlinedTextField(draft, onDraftChange, modifier = Modifier.weight(1f).testTag("support-message-composer"), placeholder = { Text("พิมพ์ข้อความ") }, maxLines = 3, minLines = 1); Button(onSend, modifier = Modifier.padding(bottom = 3.dp).testTag("support-send-button"), enabled = !busy && draft.isNotBlank(), colors = ButtonDefaults.buttonColors(containerColor = helpBlue)) { Text("ส่ง") } }; TextButton(onClose, modifier = Modifier.align(Alignment.CenterHorizontally).testTag("support-close-conversation"), enabled = !busy) { Text("ปิดการสนทนา") } } } } }
