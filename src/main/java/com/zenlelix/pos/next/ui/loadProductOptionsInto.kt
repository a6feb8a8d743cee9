/*
 * Fetches product option configurations from the web POS client in batched requests with bounded
 * concurrency, and publishes the merged result to Compose state. loadOptionConfigs raises loading,
 * runs loadProductOptionsInto inside its own coroutineScope, and records whether any request
 * threw. Cancellation is rethrown instead of counting as a failure.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.NativeProductOptionConfig
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.CancellationException

internal suspend fun CoroutineScope.loadProductOptionsInto(
    client: WebPosClient,
    session: WebPosSession,
    optionProductIds: List<String>,
    configs: MutableMap<String, NativeProductOptionConfig>,
) {
    // 60 ids per request, at most 3 requests in flight at a time.
    val requests = optionProductIds.chunked(60)
    // Each window holds up to 3 chunks and is fully awaited before the next one starts; for
    // example, 250 ids make chunks of 60, 60, 60, 60 and 10, so there are two windows of 3 and 2
    // requests.
    requests.chunked(3).forEach { window ->
        val loaded = window.map { cachedIds ->
            async { client.productOptions(session, cachedIds) }
        }.awaitAll()
        // Responses are merged in window order, so if the same key comes back twice, the later
        // response wins.
        for (options in loaded) configs.putAll(options)
    }
}

/** Loads the option groups of the products into [optionConfigs], with [loading] up meanwhile and [failed] set when a request failed. */
internal suspend fun loadOptionConfigs(
    client: WebPosClient,
    session: WebPosSession,
    productIds: List<String>,
    optionConfigs: MutableState<Map<String, NativeProductOptionConfig>>,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    loading.value = true
    val configs = mutableMapOf<String, NativeProductOptionConfig>()
    // Any other exception sets failed to true, but entries from windows that finished before the
    // failure stay in configs and are still published.
    failed.value = try {
        coroutineScope { loadProductOptionsInto(client, session, productIds, configs) }
        false
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        true
    }
    // The state is assigned once, after all loading ends, so observers never see a half-filled
    // map.
    optionConfigs.value = configs
    loading.value = false
}
