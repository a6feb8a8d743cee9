/*
 * Draws one dining table as a rounded card in a lazy list. Eligible tables are clickable while no
 * work is in progress, and the click handler is built by TableQrClick from the shared client,
 * session and state holders. Because workingState is read during composition, the cards are
 * enabled again once that flag is cleared.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenlelix.pos.next.core.webpos.WebDiningTable
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebTableFloor
import com.zenlelix.pos.next.core.webpos.WebTableOrderQr
import kotlinx.coroutines.CoroutineScope

class TableOrderQrItem(
    private val items: List<WebDiningTable>,
    private val workingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val client: WebPosClient,
    private val session: WebPosSession,
    private val floorState: MutableState<WebTableFloor?>,
    private val issuedState: MutableState<WebTableOrderQr?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val table = items[index]
        // Eligibility sets both whether the card can be clicked and its background color, so
        // ineligible tables look and act inert.
        val eligible = eligibleForTableOrderQr(table)
        val cardModifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(
                enabled = eligible && !workingState.value,
                onClick = remember(
                    workingState,
                    errorState,
                    scope,
                    client,
                    session,
                    floorState,
                    issuedState,
                    table,
                ) {
                    TableQrClick(table, scope, workingState, errorState, client, session, floorState, issuedState)
                },
            )
        // It uses the same corner radius as the clip, so the click ripple matches the drawn card.
        Surface(
            modifier = cardModifier,
            shape = RoundedCornerShape(14.dp),
            color = if (eligible) Color(0xFFEBF4FF) else Color(0xFFF2F4F7),
        ) {
            TableOrderQrCardContent(eligible, table)
        }
    }
}
