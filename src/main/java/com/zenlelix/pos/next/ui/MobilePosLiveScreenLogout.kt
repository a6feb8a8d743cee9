/*
 * While the logout confirmation is shown, counts the current session's unresolved journal sales on
 * the IO dispatcher; when it is hidden, or there is no session, the count becomes null.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadLogoutPendingCount(
    showLogoutConfirm: MutableState<Boolean>,
    logoutPendingCount: MutableState<Int?>,
    session: MutableState<WebPosSession?>,
    journal: LiveSaleJournal,
) {
    if (!showLogoutConfirm.value) {
        logoutPendingCount.value = null
        return
    }
    val current = session.value
    logoutPendingCount.value = if (current == null) {
        null
    } else {
        // A failing journal read also yields null here.
        withContext(Dispatchers.IO) { unresolvedCount(journal, current) }
    }
}
