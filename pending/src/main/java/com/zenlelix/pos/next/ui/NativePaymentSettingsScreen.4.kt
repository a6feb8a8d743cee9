package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsSnapshot
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import java.util.concurrent.CancellationException

// Readers and writers for the screen's state cells.
private fun readSnapshot(state: MutableState<WebPaymentSettingsSnapshot?>) = state.value

private fun writeSnapshot(state: MutableState<WebPaymentSettingsSnapshot?>, value: WebPaymentSettingsSnapshot?) { state.value = value }

private fun readLoading(state: MutableState<Boolean>) = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMessage(state: MutableState<String?>) = state.value

private fun writeMessage(state: MutableState<String?>, value: String?) { state.value = value }

private fun readAccount(state: MutableState<WebPaymentSettingsAccount?>) = state.value

private fun writeAccount(state: MutableState<WebPaymentSettingsAccount?>, value: WebPaymentSettingsAccount?) { state.value = value }

private fun readOpen(state: MutableState<Boolean>) = state.value

private fun writeOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText(state: MutableState<String>) = state.value

private fun writeText(state: MutableState<String>, value: String) { state.value = value }

private fun readEnabled(state: MutableState<Boolean>) = state.value

private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSelectedAccount(state: MutableState<WebPaymentSettingsAccount?>) = state.value

private fun writeSelectedAccount(state: MutableState<WebPaymentSettingsAccount?>, value: WebPaymentSettingsAccount?) { state.value = value }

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
    writeLoading(loadingState, true)
    try {
        val fresh = client.paymentSettings(session)
        // The snapshot is replaced only on success, so a failed reload leaves the previous
        // settings on screen.
        writeSnapshot(snapshotState, fresh)
        // Clears any message left over from an earlier failed attempt.
        writeMessage(messageState, null)
    } catch (error: CancellationException) {
        // Coroutine cancellation arrives as this exception type, so it is rethrown before the
        // generic catch below can turn it into an error message.
        throw error
    } catch (error: Exception) {
        writeMessage(
            messageState,
            when {
                // Both 401 and 403 get the same message. This branch must stay ahead of the
                // general WebPosApiException branch, or it would never match.
                error is WebPosApiException && (error.status == 401 || error.status == 403) ->
                    "บัญชีนี้ไม่มีสิทธิ์ดูการตั้งค่าชำระเงิน"
                error is WebPosApiException ->
                    "โหลดการตั้งค่าชำระเงินไม่สำเร็จ (${error.code})"
                else -> "โหลดการตั้งค่าชำระเงินไม่สำเร็จ กรุณาตรวจสอบเครือข่าย"
            },
        )
    } finally {
        // Runs on success, failure and cancellation, so the loading flag is never left set.
        writeLoading(loadingState, false)
    }
}

@Composable
private fun NativePaymentSettingsBody(
    onNavigate: (String) -> Unit,
    content: LazyListScope.() -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize(), Alignment.TopStart) {
        // The 156.dp bottom padding lets the last rows scroll clear of the bottom menu, which the
        // Box draws on top of the list.
        LazyColumn(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(
                start = 15.dp, top = 8.dp, end = 15.dp, bottom = 156.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(11.dp),
            content = content,
        )
        HomeBottomMenu(Modifier.align(Alignment.BottomCenter), "settings", onNavigate)
    }
}
