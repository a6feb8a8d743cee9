package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosProduct
import com.zenlelix.pos.next.core.webpos.WebPosSession

/**
 * Both results are applied only while the current session still has the id and shift of updated.
 */
internal suspend fun refreshCatalog(
    client: WebPosClient,
    updated: WebPosSession,
    sessionState: MutableState<WebPosSession?>,
    catalogState: MutableState<List<WebPosProduct>>,
) {
    // Load the base catalog first; on failure the current catalog is kept.
    val base = runCatching { client.products(updated) }.getOrNull() ?: return
    // Drop the result if the session or shift changed while it was loading.
    if (sessionState.value?.id != updated.id) return
    if (sessionState.value?.shiftId != updated.shiftId) return
    catalogState.value = base
    // Then load the catalog with media; on failure the base catalog stays.
    val withMedia = runCatching { client.productsWithMedia(base) }.getOrNull() ?: return
    // Checked again because the session can also change while the media load runs.
    if (sessionState.value?.id != updated.id) return
    if (sessionState.value?.shiftId != updated.shiftId) return
    catalogState.value = withMedia
}
