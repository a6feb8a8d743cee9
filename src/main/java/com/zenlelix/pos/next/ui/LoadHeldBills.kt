/*
 * Fetches all held-bill drafts for the session off the main thread, returning any thrown error as
 * a failed Result.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.NativeHeldBillStore
import com.zenlelix.pos.next.core.webpos.WebPosSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Read the held-bill list on IO.
internal suspend fun loadHeldBills(
    holdStore: NativeHeldBillStore,
    liveSession: WebPosSession,
): Result<List<NativeHeldBillStore.Draft>> =
    withContext(Dispatchers.IO) {
        // Exceptions from the store become Result.failure, so callers must inspect the result.
        runCatching {
            holdStore.all(liveSession)
        }
    }
