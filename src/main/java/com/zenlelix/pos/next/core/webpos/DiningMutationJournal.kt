/*
 * Keeps a durable record of one in-flight dining mutation per table in private shared preferences.
 * Callers write it with prepare before sending, read it with pending, and clear it with confirmed
 * once the matching request id is acknowledged. All three methods synchronize on the journal
 * instance.
 */
package com.zenlelix.pos.next.core.webpos

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.util.UUID

class DiningMutationJournal(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("zenlelix_native_dining_journal_v1", Context.MODE_PRIVATE)
    data class Pending(val requestId: String, val kind: String, val orderId: String?, val quantities: Map<String, Int>, val discountSatang: Long? = null, val billSessionId: String? = null)
    /**
     * Scoping by tenant, branch, device and table gives each table on a device a single slot.
     */
    private fun key(s: WebPosSession, tableId: String) = "dining:${s.tenantId}:${s.branchId}:${s.deviceCode}:$tableId"
    /**
     * Unparseable stored JSON returns a placeholder with kind "corrupted" instead of null, so the
     * slot stays unresolved and still blocks prepare.
     */
    @Synchronized fun pending(s: WebPosSession, tableId: String): Pending? { val raw = prefs.getString(key(s, tableId), null) ?: return null; return runCatching { val o = JSONObject(raw); val q = o.optJSONObject("quantities") ?: JSONObject(); Pending(o.getString("request_id"), o.getString("kind"), o.optString("order_id").ifBlank { null }, q.keys().asSequence().associateWith { q.getInt(it) }, if (o.has("discount_satang")) o.getLong("discount_satang") else null, o.optString("bill_session_id").ifBlank { null }) }.getOrElse { Pending("", "corrupted", null, emptyMap()) } }
    /**
     * Ids must match their canonical lowercase UUID text. Null order and bill session ids are
     * stored empty, and pending reads them back as null. A failed synchronous commit throws.
     */
    @Synchronized fun prepare(s: WebPosSession, tableId: String, kind: String, orderId: String?, requestId: String, quantities: Map<String, Int>, discountSatang: Long? = null, billSessionId: String? = null) { require(UUID.fromString(tableId).toString() == tableId && UUID.fromString(requestId).toString() == requestId && kind in setOf("items", "payment", "cancel")); require(pending(s, tableId) == null) { "unresolved_dining_mutation" }; val q = JSONObject(); quantities.forEach { (k, v) -> q.put(k, v) }; val body = JSONObject().put("request_id", requestId).put("kind", kind).put("order_id", orderId.orEmpty()).put("quantities", q).put("bill_session_id", billSessionId.orEmpty()).also { if (discountSatang != null) it.put("discount_satang", discountSatang) }.toString(); check(prefs.edit().putString(key(s, tableId), body).commit()) { "dining_journal_persist_failed" } }
    /**
     * A mismatched request id throws, so it cannot clear another entry.
     */
    @Synchronized fun confirmed(s: WebPosSession, tableId: String, requestId: String) { val p = pending(s, tableId); require(p?.requestId == requestId) { "dining_journal_key_mismatch" }; check(prefs.edit().remove(key(s, tableId)).commit()) { "dining_journal_clear_failed" } }
}
