/*
 * Keeps a set of order ids per tenant, branch and device for deletions that have started but are
 * not yet confirmed. prepare adds an id and confirmed removes it. Each call commits synchronously
 * and throws if the write fails.
 */
package com.zenlelix.pos.next.core.webpos

import android.content.Context

import java.util.UUID

/** Durable journal of sales deletions awaiting confirmation. */
internal class SalesDeleteJournal(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "zenlelix_sales_delete_pending_v1",
        Context.MODE_PRIVATE,
    )

    @Synchronized
    fun pending(session: WebPosSession): Set<String> =
        prefs.getStringSet(key(session), emptySet()).orEmpty().toSet()

    @Synchronized
    fun prepare(session: WebPosSession, orderId: String) {
        require(UUID.fromString(orderId).toString() == orderId)
        val current = pending(session)
        // Example: with {a} pending, prepare(b) stores {a, b}, but prepare(a) throws.
        if (orderId in current) throw IllegalStateException("sales_delete_reconciliation_required")
        check(prefs.edit().putStringSet(key(session), current + orderId).commit()) {
            "sales_delete_journal_not_durable"
        }
    }

    @Synchronized
    fun confirmed(session: WebPosSession, orderId: String) {
        val current = pending(session)
        require(orderId in current) { "sales_delete_journal_key_mismatch" }
        check(prefs.edit().putStringSet(key(session), current - orderId).commit()) {
            "sales_delete_journal_clear_failed"
        }
    }

    private fun key(session: WebPosSession): String =
        "${session.tenantId}:${session.branchId}:${session.deviceCode}"
}
