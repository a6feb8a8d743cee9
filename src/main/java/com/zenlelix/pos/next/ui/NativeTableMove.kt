/*
 * Moves an unpaid dining bill from one table to another through the web POS client and reports
 * progress through Compose state holders. Before sending, it rereads the tables and the bill. It
 * then records the move in the journal, sends it, and confirms it against a fresh table list.
 * Failures before sending reset confirmation, while failures after it flag the outcome as
 * uncertain.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.NativeTableMoveJournal
import com.zenlelix.pos.next.core.webpos.WebDiningTable
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun runNativeTableMove(
    client: WebPosClient,
    session: WebPosSession,
    billSession: String,
    source: WebDiningTable,
    journal: NativeTableMoveJournal,
    targetId: String,
    onMoved: () -> Unit,
    pending: MutableState<NativeTableMoveJournal.Pending?>,
    uncertain: MutableState<Boolean>,
    error: MutableState<String?>,
    confirmed: MutableState<Boolean>,
    saving: MutableState<Boolean>
) {
    // Once the move request has been sent, a failure leaves the outcome uncertain.
    var moveStarted = false
    try {
        // Live data is reread rather than trusting source, so a bill that left the source table or
        // a target that became unusable aborts with nothing sent.
        val current = client.diningTables(session)
        val currentSource = current.tables.firstOrNull { it.id == source.id }
        val currentTarget = current.tables.firstOrNull { it.id == targetId }
        if (
            currentSource?.sessionId != billSession ||
            currentTarget == null ||
            !canMoveToTarget(currentTarget)
        ) {
            throw IllegalStateException("table_state_changed")
        }
        val currentBill = client.diningBill(session, source.id)
        if (currentBill.sessionId != billSession || currentBill.paid) {
            throw IllegalStateException("bill_changed")
        }
        val requestId = UUID.randomUUID().toString()
        // The journal entry and pending state are set before the request, so a lost response still
        // leaves a record keyed by source table and bill session.
        journal.prepare(session, source.id, targetId, billSession, requestId)
        pending.value = journal.pending(session, source.id, billSession)
        moveStarted = true
        val result = client.moveDiningBill(session, source.id, targetId)
        // A reply naming another bill session, or reporting moved as false, fails after sending
        // and lands in the uncertain branch.
        if (result.billSessionId != billSession || !result.moved) {
            throw IllegalStateException("move_result_unconfirmed")
        }
        val reconciled = client.diningTables(session).tables
            .any { it.id == targetId && it.sessionId == billSession }
        if (!reconciled) {
            throw IllegalStateException("move_needs_reconcile")
        }
        val pendingAfter = pending.value
        // If pending was replaced or cleared while this call was suspended, the journal is not
        // confirmed and the outcome is reported as uncertain.
        if (pendingAfter?.requestId != requestId) {
            throw IllegalStateException("Check failed.")
        }
        journal.confirmed(
            session,
            source.id,
            billSession,
            requestId
        )
        pending.value = null
        onMoved()
    } catch (e: CancellationException) {
        // Cancellation is rethrown without touching error state, and finally still clears saving.
        throw e
    } catch (e: Exception) {
        // Pending is deliberately kept here, so the recorded move stays visible for checking.
        if (moveStarted) {
            uncertain.value = true
            error.value =
                "\u0e1c\u0e25\u0e22\u0e49\u0e32\u0e22\u0e42\u0e15\u0e4a\u0e30\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e41\u0e19\u0e48\u0e19\u0e2d\u0e19 \u0e2b\u0e49\u0e32\u0e21\u0e22\u0e49\u0e32\u0e22\u0e0b\u0e49\u0e33\u0e42\u0e14\u0e22\u0e44\u0e21\u0e48\u0e15\u0e23\u0e27\u0e08\u0e2a\u0e2d\u0e1a"
        } else {
            error.value =
                "\u0e2a\u0e16\u0e32\u0e19\u0e30\u0e42\u0e15\u0e4a\u0e30\u0e40\u0e1b\u0e25\u0e35\u0e48\u0e22\u0e19 \u0e2b\u0e23\u0e37\u0e2d\u0e42\u0e2b\u0e25\u0e14\u0e1a\u0e34\u0e25\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e23\u0e35\u0e40\u0e1f\u0e23\u0e0a"
            confirmed.value = false
        }
    } finally {
        saving.value = false
    }
}
