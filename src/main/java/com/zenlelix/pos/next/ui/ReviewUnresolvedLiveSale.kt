/*
 * Reviews a bill only when the journal still lists it as unresolved.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebPosSession

/** ถ้า [billId] ยังอยู่ในรายการ [LiveSaleJournal.unresolved] จะเรียก [LiveSaleJournal.review] ให้บิลนั้น */
suspend fun reviewUnresolvedLiveSale(liveJournal: LiveSaleJournal, liveSession: WebPosSession, billId: String) {
    // An id missing from the unresolved list yields null, which skips the review.
    liveJournal.unresolved(liveSession).firstOrNull { it.id == billId }?.let {
        liveJournal.review(liveSession, billId)
    }
}
