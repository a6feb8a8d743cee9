package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosProduct
import com.zenlelix.pos.next.core.webpos.WebPosSession

/**
 * Both results are applied only while the current session still has the id and shift of updated.
 * Live sales the journal still holds for updated send the cashier to the review step.
 */
internal suspend fun refreshCatalog(
    client: WebPosClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    sessionState: MutableState<WebPosSession?>,
    step: MutableState<String>,
    journal: LiveSaleJournal,
    unresolved: MutableState<String>,
    catalogState: MutableState<List<WebPosProduct>>,
    mediaPending: MutableState<List<WebPosProduct>>,
    updated: WebPosSession,
) {
    reviewPendingSales(journal, updated, unresolved, step)
    // Load the base catalog first; on failure the current catalog is kept.
    busy.value = true; error.value = null
    val base = try { runCatching { client.products(updated) }.getOrNull() } finally { busy.value = false } ?: return
    // Drop the result if the session or shift changed while it was loading.
    if (sessionState.value?.id != updated.id) return
    if (sessionState.value?.shiftId != updated.shiftId) return
    catalogState.value = base
    // Then load the catalog with media; on failure the base catalog stays. Until then its products
    // wait for their photos.
    mediaPending.value = base
    val withMedia = runCatching { client.productsWithMedia(base) }.getOrNull() ?: return
    // Checked again because the session can also change while the media load runs.
    if (sessionState.value?.id != updated.id) return
    if (sessionState.value?.shiftId != updated.shiftId) return
    catalogState.value = withMedia
    mediaPending.value = emptyList()
}
