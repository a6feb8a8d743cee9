package com.zenlelix.pos.next.core.webpos

import android.content.Context
import com.zenlelix.pos.next.core.offline.DemoReceiptLine
import com.zenlelix.pos.next.core.pos.Satang
import org.json.JSONArray
import org.json.JSONObject

/** Durable journal of live sale attempts, per tenant, branch and device. */
class LiveSaleJournal(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("zenlelix_native_live_sale_journal_v1", Context.MODE_PRIVATE)

    /** Attempts that the server has neither confirmed nor cancelled yet. */
    @Synchronized
    fun unresolved(session: WebPosSession): List<LiveSaleAttempt> {
        val stored = stored(session)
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

    /** The stage of one attempt; null when this bill id was never journaled. */
    @Synchronized
    fun stage(session: WebPosSession, id: String): String? = stored(session).optJSONObject(id)?.getString("stage")

    /**
     * Journals a sale before it is sent, with its lines, total and received amount for replay;
     * false when this bill id is already in the journal, so it is never sent twice.
     */
    @Synchronized
    fun prepare(session: WebPosSession, id: String, lines: List<DemoReceiptLine>, total: Satang, received: Satang, paymentMethod: String = "cash"): Boolean {
        val stored = stored(session)
        if (stored.has(id)) return false
        val payload = JSONArray(lines.map { line ->
            JSONObject().put("product_id", line.productId).put("name", line.name).put("quantity", line.quantity)
                .put("unit_price_satang", line.unitPrice.value).put("cart_line_id", line.cartLineId ?: JSONObject.NULL)
                .put("native_choice_json", line.nativeChoiceJson ?: JSONObject.NULL).put("notes", line.notes ?: JSONObject.NULL)
        })
        stored.put(id, JSONObject().put("stage", "pending").put("payload", JSONObject().put("lines", payload).toString())
            .put("total_satang", total.value).put("received_satang", received.value)
            .put("created_at_ms", System.currentTimeMillis()).put("payment_method", paymentMethod))
        write(session, stored)
        return true
    }

    /** The server created the order: its id and number are kept, so a retry pays it instead of creating another. */
    @Synchronized
    fun orderCreated(session: WebPosSession, id: String, orderId: String, orderNo: String) =
        update(session, id) { it.put("stage", "order_created").put("order_id", orderId).put("order_no", orderNo) }

    @Synchronized
    fun confirmed(session: WebPosSession, id: String) = update(session, id) { it.put("stage", "confirmed") }

    @Synchronized
    fun resolvedCancelled(session: WebPosSession, id: String) = update(session, id) { it.put("stage", "resolved_cancelled") }

    /** The outcome is unknown: the attempt stays unresolved until it is reconciled. */
    @Synchronized
    fun review(session: WebPosSession, id: String) = update(session, id) { it.put("stage", "review") }

    private fun update(session: WebPosSession, id: String, change: (JSONObject) -> Unit) {
        val stored = stored(session)
        change(stored.optJSONObject(id) ?: throw IllegalStateException("live_sale_not_journaled"))
        write(session, stored)
    }

    private fun stored(session: WebPosSession) = JSONObject(prefs.getString(key(session), null) ?: "{}")

    // commit writes synchronously, so a sale is journaled before anything is sent.
    private fun write(session: WebPosSession, stored: JSONObject) =
        check(prefs.edit().putString(key(session), stored.toString()).commit()) { "live_sale_journal_persist_failed" }

    private fun key(session: WebPosSession): String = "${session.tenantId}:${session.branchId}:${session.deviceCode}"
}
