package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

import kotlinx.coroutines.CoroutineScope

/** One row of the payment account list: a white rounded card holding the account details. */
@Composable
internal fun LazyItemScope.AccountItemContent(
    items: List<WebPaymentSettingsAccount>,
    index: Int,
    branchNames: Map<String, String>,
    canManage: Boolean,
    saving: MutableState<Boolean>,
    scope: CoroutineScope,
    client: WebPosClient,
    session: WebPosSession?,
    loading: MutableState<Boolean>,
    snapshot: MutableState<WebPaymentSettingsSnapshot?>,
    editing: MutableState<WebPaymentSettingsAccount?>,
    creating: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    pinError: MutableState<String?>,
    deleteTarget: MutableState<WebPaymentSettingsAccount?>,
) {
    // index must lie within items; an index outside it throws here, before anything is drawn.
    val account = items[index]
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(17.dp),
        color = Color.White,
        shadowElevation = 1.dp,
    ) {
        // Every state holder is passed through as the same object, not copied, so the card and the
        // list owner share one set of values for saving, loading, editing, errors and deletion.
        AccountCardContent(
            account = account,
            branchNames = branchNames,
            canManage = canManage,
            saving = saving,
            scope = scope,
            client = client,
            session = session,
            loading = loading,
            snapshot = snapshot,
            editing = editing,
            creating = creating,
            error = error,
            notice = notice,
            pinError = pinError,
            deleteTarget = deleteTarget,
        )
    }
}
