/*
 * Loads the table floor for a session and picks the step: "dine_order" with the chosen table, or
 * "dine", unless the active session changed while loading.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebDiningTable
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebTableFloor
import java.util.concurrent.CancellationException

internal suspend fun diningTableStep(
    client: WebPosClient,
    verifiedForAlerts: WebPosSession,
    tableId: String,
    sessionState: MutableState<WebPosSession?>,
    selectedDiningTableState: MutableState<WebDiningTable?>,
    stepState: MutableState<String>,
) {
    val floor: WebTableFloor? = try {
        client.diningTables(verifiedForAlerts)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not taken for a load failure.
        throw e
    } catch (e: Exception) {
        // Any other failure gives a null floor, which leads to the "dine" step.
        null
    }
    // A table matches only with a session id and one of three statuses, so a status of "free"
    // falls back to "dine".
    val table = floor
        ?.tables
        ?.firstOrNull { candidate ->
            candidate.id == tableId &&
                candidate.sessionId != null &&
                candidate.status in setOf("occupied", "ordering", "pending_payment")
        }
    val currentSession = sessionState.value
    // Only navigate if the active session is still the one the tables were loaded for.
    if (
        currentSession?.id == verifiedForAlerts.id
    ) {
        if (table != null) {
            selectedDiningTableState.value = table
            stepState.value = "dine_order"
        } else {
            stepState.value = "dine"
        }
    }
}
