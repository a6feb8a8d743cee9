/*
 * Records a table move before it runs and removes the record once its outcome is confirmed. An
 * unresolved record blocks any other move for the same tenant, branch, device, source table and
 * bill session. Records are JSON strings in private shared preferences, written with a synchronous
 * commit. confirmed succeeds only after prepare has stored the same request id under that key.
 */
package com.zenlelix.pos.next.core.webpos

import android.content.Context

import java.util.UUID

import org.json.JSONObject

/** Durable journal of table moves whose outcome is not yet confirmed. */
internal class NativeTableMoveJournal(context: Context) {
    data class Pending(val requestId: String, val targetId: String, val billSessionId: String)

    private val prefs = context.applicationContext.getSharedPreferences(
        "zenlelix_native_table_move_journal_v1",
        Context.MODE_PRIVATE,
    )

    @Synchronized
    fun pending(session: WebPosSession, sourceId: String, billSessionId: String): Pending? {
        val value = prefs.getString(key(session, sourceId, billSessionId), null) ?: return null
        /**
         * A corrupt entry becomes a Pending with empty request and target ids. It keeps prepare
         * blocked, and confirmed throws for any real request id, because an empty string never
         * matches one.
         */
        return try {
            JSONObject(value).let {
                Pending(
                    requestId = it.getString("request_id"),
                    targetId = it.getString("target_id"),
                    billSessionId = it.getString("table_session_id"),
                )
            }
        } catch (_: Throwable) {
            // An unreadable entry still counts as an unresolved move.
            Pending("", "", billSessionId)
        }
    }

    @Synchronized
    fun prepare(
        session: WebPosSession,
        sourceId: String,
        targetId: String,
        billSessionId: String,
        requestId: String,
    ) {
        // Each id must be a UUID in canonical lowercase form. UUID.fromString throws for text that
        // is not a UUID, and an uppercase id fails the round-trip comparison.
        require(listOf(sourceId, targetId, billSessionId, requestId).all { UUID.fromString(it).toString() == it })
        require(sourceId != targetId)
        if (pending(session, sourceId, billSessionId) != null)
            throw IllegalStateException("table_move_outcome_unresolved")
        val value = JSONObject()
            .put("request_id", requestId).put("target_id", targetId).put("table_session_id", billSessionId)
            .toString()
        check(prefs.edit().putString(key(session, sourceId, billSessionId), value).commit()) {
            "table_move_journal_persist_failed"
        }
    }

    @Synchronized
    fun confirmed(session: WebPosSession, sourceId: String, billSessionId: String, requestId: String) {
        // A missing entry gives null, whose requestId never equals the given one, so calling
        // confirmed without a matching prepare throws.
        val current = pending(session, sourceId, billSessionId)
        if (current?.requestId != requestId)
            throw IllegalStateException("table_move_journal_mismatch")
        check(prefs.edit().remove(key(session, sourceId, billSessionId)).commit()) {
            "table_move_journal_clear_failed"
        }
    }

    private fun key(session: WebPosSession, sourceId: String, billSessionId: String): String =
        listOf("table_move", session.tenantId, session.branchId, session.deviceCode, sourceId, billSessionId)
            .joinToString(":")
}
