/*
 * Persists held sale drafts as one JSON array string in private shared preferences, with a
 * separate entry per session key. Every change reads the whole list through all, edits it in
 * memory and writes it all back through write. Each public method is synchronized on the store
 * instance, so these read-modify-write cycles do not interleave within one instance. Stored JSON
 * that cannot be parsed makes every call fail.
 */
package com.zenlelix.pos.next.core.webpos

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class NativeHeldBillStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("zenlelix_native_held_bills_v1", Context.MODE_PRIVATE)
    /**
     * items maps an item key to its quantity, and savedAt is epoch milliseconds.
     */
    data class Draft(val id: String, val savedAt: Long, val saleId: String, val items: Map<String, Int>, val discountKind: String, val discountInput: String)
    // Held bills are kept separately per tenant, branch and device.
    private fun key(s: WebPosSession) = "${s.tenantId}:${s.branchId}:${s.deviceCode}"
    @Synchronized fun all(s: WebPosSession): List<Draft> {
        // Unreadable storage is reported instead of being silently discarded.
        val array = try { JSONArray(prefs.getString(key(s), "[]") ?: "[]") } catch (_: Throwable) { throw IllegalStateException("held_bills_corrupted_require_review") }
        val output = ArrayList<Draft>(array.length())
        for (index in 0 until array.length()) {
            val obj = array.getJSONObject(index); val itemsObj = obj.getJSONObject("items")
            val items = itemsObj.keys().asSequence().associateWith { itemsObj.getInt(it) }
            // Missing discount fields default to "amount" and an empty input, but a missing id,
            // saved_at, sale_id or items throws.
            output += Draft(obj.getString("id"), obj.getLong("saved_at"), obj.getString("sale_id"), items, obj.optString("discount_kind", "amount"), obj.optString("discount_input", ""))
        }
        // Newest held bill first.
        return output.sortedByDescending { it.savedAt }
    }
    @Synchronized fun hold(s: WebPosSession, saleId: String, items: Map<String, Int>, discountKind: String, discountInput: String): Draft {
        // saleId must be a canonical lowercase UUID, because it has to round-trip through UUID
        // exactly, and each quantity must be 1 to 9999.
        require(UUID.fromString(saleId).toString() == saleId); require(items.isNotEmpty() && items.values.all { it in 1..9999 })
        val drafts = all(s); require(drafts.none { it.saleId == saleId }) { "held_sale_uuid_already_exists" }
        val draft = Draft(UUID.randomUUID().toString(), System.currentTimeMillis(), saleId, items.toMap(), discountKind, discountInput)
        write(s, drafts + draft); return draft
    }
    @Synchronized fun update(s: WebPosSession, id: String, items: Map<String, Int>, discountKind: String, discountInput: String) {
        require(items.isNotEmpty() && items.values.all { it in 1..9999 }); val drafts = all(s)
        // Update keeps the draft's id and savedAt, so its place in the sort order stays the same.
        check(drafts.any { it.id == id }) { "held_draft_not_found" }
        write(s, drafts.map { draft -> if (draft.id == id) draft.copy(items = items.toMap(), discountKind = discountKind, discountInput = discountInput) else draft })
    }
    @Synchronized fun remove(s: WebPosSession, id: String) {
        val drafts = all(s); require(drafts.any { it.id == id })
        write(s, drafts.filterNot { it.id == id })
    }
    private fun write(s: WebPosSession, drafts: List<Draft>) {
        val array = JSONArray(); drafts.forEach { draft -> val items = JSONObject(); draft.items.forEach { (k, v) -> items.put(k, v) }; array.put(JSONObject().put("id", draft.id).put("saved_at", draft.savedAt).put("sale_id", draft.saleId).put("items", items).put("discount_kind", draft.discountKind).put("discount_input", draft.discountInput)) }
        // commit writes synchronously and returns false on failure, which becomes an exception
        // here.
        check(prefs.edit().putString(key(s), array.toString()).commit()) { "held_bills_persist_failed" }
    }
}
