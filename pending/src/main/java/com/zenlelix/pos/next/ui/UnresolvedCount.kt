package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebPosSession

/**
 * Null means the journal read failed; zero means nothing is unresolved.
 */
internal suspend fun unresolvedCount(
    journal: LiveSaleJournal,
    session: WebPosSession,
): Int? = runCatching { journal.unresolved(session).size }.getOrNull()
