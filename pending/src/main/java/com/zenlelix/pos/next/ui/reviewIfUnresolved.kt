package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.LiveSaleAttempt
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebPosSession

suspend fun reviewIfUnresolved(
    journal: LiveSaleJournal,
    session: WebPosSession,
    billId: String,
) {
    // Bills missing from the session's unresolved list are never sent to review.
    if (journal.unresolved(session).any { it.id == billId }) {
        journal.review(session, billId)
    }
}
