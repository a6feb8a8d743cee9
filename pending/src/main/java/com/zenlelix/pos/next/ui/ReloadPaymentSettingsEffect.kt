package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsSnapshot
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlinx.coroutines.CoroutineScope

/**
 * Runs reload with the shared loading, snapshot and error states; the scope passed to invoke is
 * not used.
 */
private class ReloadPaymentSettingsEffect(
    private val client: WebPosClient,
    private val session: WebPosSession,
    private val loading: MutableState<Boolean>,
    private val snapshot: MutableState<WebPaymentSettingsSnapshot?>,
    private val error: MutableState<String?>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        reload(client, session, loading, snapshot, error)
    }
}
