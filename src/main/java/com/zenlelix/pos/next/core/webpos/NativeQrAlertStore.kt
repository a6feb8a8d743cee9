/*
 * Persists QR alert state per device in a private SharedPreferences file: a time cursor, the ids
 * of seen events, a bounded list of pending events, and acknowledgements waiting for confirmation.
 * Every key is prefixed with tenant, branch and device code, so sessions never share entries. Each
 * write uses commit and checks its result, so a write blocks the caller and a failed write throws
 * IllegalStateException. queueAck stores an acknowledgement, readAcks lists the stored ones, and
 * confirmedAck removes one.
 */
package com.zenlelix.pos.next.core.webpos

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class NativeQrAlertStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("zenlelix_native_qr_alerts_v1", Context.MODE_PRIVATE)
    private fun key(session: WebPosSession) = "${session.tenantId}:${session.branchId}:${session.deviceCode}"
    fun cursor(session: WebPosSession): String? = prefs.getString("${key(session)}:cursor", null)
    fun setCursor(session: WebPosSession, cursor: String) {
        // Rejects any cursor that is not an ISO-8601 instant before anything is stored.
        require(runCatching { Instant.parse(cursor) }.isSuccess)
        check(prefs.edit().putString("${key(session)}:cursor", cursor).commit())
    }
    fun readSeen(session: WebPosSession): Set<String> {
        val raw = prefs.getString("${key(session)}:seen", null) ?: return emptySet()
        // Stored JSON that does not parse is treated as no seen ids.
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptySet()
        return (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) }.toSet()
    }
    fun markSeen(session: WebPosSession, eventId: String) {
        // Removing and then re-adding the id moves it to the end, so takeLast(300) keeps the 300
        // most recently marked ids; re-marking an old id saves it from eviction.
        val seen = (readSeen(session) - eventId).toMutableList().apply { add(eventId) }.takeLast(300)
        check(prefs.edit().putString("${key(session)}:seen", JSONArray(seen).toString()).commit())
    }
    fun readPending(session: WebPosSession): List<WebQrActivityEvent> {
        val raw = prefs.getString("${key(session)}:pending", null) ?: return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        // Pending events older than one day are dropped.
        val cutoff = Instant.now().minusSeconds(86400L).toEpochMilli()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            // An entry whose created value does not parse as an instant is dropped.
            val created = runCatching { Instant.parse(item.optString("created")).toEpochMilli() }.getOrNull()
                ?: return@mapNotNull null
            if (created < cutoff) return@mapNotNull null
            val id = item.optString("id")
            val tableId = item.optString("table")
            // Entries without an id or table are dropped; a missing qty reads as 0.
            if (id.isBlank() || tableId.isBlank()) return@mapNotNull null
            WebQrActivityEvent(id, tableId, item.optString("code"), item.optString("type"), item.optInt("qty", 0), null, item.optString("created"))
        }.takeLast(50)
    }
    fun savePending(session: WebPosSession, events: List<WebQrActivityEvent>) {
        val array = JSONArray()
        // Only the last 50 events are saved, the same limit readPending applies.
        events.takeLast(50).forEach { event ->
            array.put(JSONObject().put("id", event.id).put("table", event.tableId).put("code", event.tableCode).put("type", event.type).put("qty", event.itemCount).put("created", event.createdAt))
        }
        check(prefs.edit().putString("${key(session)}:pending", array.toString()).commit())
    }
    fun readAcks(session: WebPosSession): Map<String, Boolean> {
        // Corrupt stored acks read as an empty map; each value is the goToTable flag.
        val object_ = runCatching { JSONObject(prefs.getString("${key(session)}:acks", "{}")!!) }.getOrDefault(JSONObject())
        return object_.keys().asSequence().associateWith(object_::optBoolean)
    }
    fun queueAck(session: WebPosSession, eventId: String, goToTable: Boolean) {
        // Unlike readAcks, this parse has no fallback, so corrupt stored JSON throws JSONException
        // here and in confirmedAck.
        val object_ = JSONObject(prefs.getString("${key(session)}:acks", "{}") ?: "{}")
        // A second ack for the same event overwrites the earlier flag.
        object_.put(eventId, goToTable)
        check(prefs.edit().putString("${key(session)}:acks", object_.toString()).commit())
    }
    fun confirmedAck(session: WebPosSession, eventId: String) {
        val object_ = JSONObject(prefs.getString("${key(session)}:acks", "{}") ?: "{}")
        object_.remove(eventId)
        check(prefs.edit().putString("${key(session)}:acks", object_.toString()).commit())
    }
}
