package com.zenlelix.pos.next.ui

import android.graphics.Bitmap
import com.zenlelix.pos.next.core.webpos.NativeHeldBillStore
import com.zenlelix.pos.next.core.webpos.WebPosSession

/**
 * An empty cart deletes the held bill instead of storing an empty draft. Any error, including one
 * from all(), is returned as a failure.
 */
private fun saveCart(
    next: Map<String, Int>,
    holdStore: NativeHeldBillStore,
    session: WebPosSession,
    active: String,
    discount: PosDiscount,
): Result<List<NativeHeldBillStore.Draft>> {
    return try {
        if (next.isEmpty()) holdStore.remove(session, active) else holdStore.update(session, active, next, discount.kind, discount.input)
        Result.success(holdStore.all(session))
    } catch (error: Throwable) { Result.failure(error) }
}

private suspend fun loadArtwork(imageUrl: String): Bitmap? = loadProductBitmap(imageUrl)
