/*
 * Reloads one dining table by raising the loading flag and handing every state holder to refresh,
 * with true as its last argument.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.webpos.DiningMutationJournal
import com.zenlelix.pos.next.core.webpos.WebDiningBill
import com.zenlelix.pos.next.core.webpos.WebDiningTable
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal suspend fun reloadDiningTable(
    loading: MutableState<Boolean>,
    client: WebPosClient,
    session: WebPosSession,
    table: WebDiningTable,
    draft: DiningDraft,
    journal: DiningMutationJournal,
    onTables: () -> Unit,
    bill: MutableState<WebDiningBill?>,
    stale: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The flag goes up before refresh starts, and the same loading state is passed to refresh
    // after error.
    loading.value = true
    refresh(
        client,
        session,
        table,
        draft,
        journal,
        onTables,
        bill,
        stale,
        error,
        loading,
        true,
    )
}
