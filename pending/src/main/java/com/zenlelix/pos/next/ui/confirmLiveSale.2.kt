package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebPosSession

/**
 * Marks the bill's live sale confirmed in this session's journal.
 */
suspend fun confirmLiveSale(
    journal: LiveSaleJournal,
    session: WebPosSession,
    billId: String,
) = journal.confirmed(session, billId)
