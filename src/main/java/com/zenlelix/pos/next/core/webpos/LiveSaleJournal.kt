package com.zenlelix.pos.next.core.webpos

import android.content.Context
import org.json.JSONObject

/** Durable journal of live sale attempts, per tenant, branch and device. */
class LiveSaleJournal(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("zenlelix_native_live_sale_journal_v1", Context.MODE_PRIVATE)

    /** Attempts that the server has neither confirmed nor cancelled yet. */
    @Synchronized
    fun unresolved(session: WebPosSession): List<LiveSaleAttempt> {
        val stored = JSONObject(prefs.getString(key(session), null) ?: "{}")
        return stored.keys().asSequence().map { id ->
            val row = stored.getJSONObject(id)
            LiveSaleAttempt(
                id = id,
                orderId = row.optString("order_id").ifBlank { null },
                orderNo = row.optString("order_no").ifBlank { null },
                stage = row.getString("stage"),
                payloadJson = row.optString("payload").ifBlank { null },
                totalSatang = if (row.has("total_satang")) row.getLong("total_satang") else null,
                receivedSatang = if (row.has("received_satang")) row.getLong("received_satang") else null,
                createdAtMs = row.getLong("created_at_ms"),
                paymentMethod = row.optString("payment_method", "cash"),
            )
        }.filter { it.stage !in setOf("confirmed", "resolved_cancelled") }.sortedBy { it.createdAtMs }.toList()
    }

    private fun key(session: WebPosSession): String = "${session.tenantId}:${session.branchId}:${session.deviceCode}"
}
