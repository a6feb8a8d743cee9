/*
 * Counts the journal's unresolved sales for a session, turning any thrown failure into null.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal fun unresolvedCount(journal: LiveSaleJournal, verified: WebPosSession): Int? =
    runCatching { journal.unresolved(verified).size }.getOrNull()
