/*
 * Removes a held bill draft and then reloads the drafts that remain. Each step catches its own
 * failure, so the list is still reloaded even when the removal fails.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.NativeHeldBillStore
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlin.Pair

fun cleanupHeldBill(store: NativeHeldBillStore, session: WebPosSession, heldId: String): Pair<Result<Unit>, List<NativeHeldBillStore.Draft>?> {
    val removed = runCatching { store.remove(session, heldId) }
    // Null means the reload itself failed, which is distinct from an empty list of drafts.
    val remaining = runCatching { store.all(session) }.getOrNull()
    return removed to remaining
}
