/*
 * Reloads the catalog for an already verified session by handing it to refreshCatalog with the
 * shared UI states.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosProduct
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal suspend fun refreshVerifiedSession(
    session: WebPosSession,
    client: WebPosClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    sessionState: MutableState<WebPosSession?>,
    step: MutableState<String>,
    journal: LiveSaleJournal,
    unresolved: MutableState<String>,
    catalog: MutableState<List<WebPosProduct>>,
    mediaPending: MutableState<List<WebPosProduct>>,
) {
    // This function neither sets busy nor catches failures itself; that is left to refreshCatalog.
    refreshCatalog(client, busy, error, sessionState, step, journal, unresolved, catalog, mediaPending, session)
}
