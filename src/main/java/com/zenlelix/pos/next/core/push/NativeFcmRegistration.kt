/*
 * Keeps push state in one private SharedPreferences file: an installation id, the session scope it
 * is bound to (tenant, branch, employee), the latest token, recently shown event ids and pending
 * table or news targets. register binds the scope, fetches the Firebase token and sends it to the
 * server. A notification tap is stored as a pending id only when its scope matches, and
 * navigationRevision is then bumped so Compose readers re-query pendingTable or pendingNews, which
 * callers clear once handled.
 */
package com.zenlelix.pos.next.core.push

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

internal object NativeFcmRegistration {
    private const val PREFS = "zenlelix_native_fcm_v1"
    /**
     * Incremented only after a pending id has been committed, so any composition reading it
     * recomposes and rereads the pending target.
     */
    val navigationRevision: MutableIntState = mutableIntStateOf(0)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun installationId(context: Context): String {
        val existing = prefs(context).getString("installation_id", null)
        if (!existing.isNullOrBlank()) return existing
        val created = UUID.randomUUID().toString()
        // The id is created once and written with a synchronous commit, and check throws if the
        // write fails, so no unsaved id is ever returned.
        check(prefs(context).edit().putString("installation_id", created).commit())
        return created
    }

    fun hasFirebase(context: Context): Boolean =
        runCatching { FirebaseApp.getApps(context).isNotEmpty() }.getOrDefault(false)

    fun bindSession(context: Context, session: WebPosSession) {
        check(
            prefs(context).edit()
                .putString("bound_tenant", session.tenantId)
                .putString("bound_branch", session.branchId)
                .putString("bound_user", session.employeeId)
                .commit(),
        )
    }

    suspend fun register(context: Context, client: WebPosClient, session: WebPosSession): Boolean {
        // The scope is stored before the Firebase check, so intent capture can match this session
        // even when push is unavailable.
        bindSession(context, session)
        if (!hasFirebase(context)) return false
        // This bridges the Firebase task to the coroutine. The isActive guard skips resuming after
        // cancellation, and a task failure is rethrown here.
        val token = suspendCancellableCoroutine<String> { continuation ->
            val task = FirebaseMessaging.getInstance().token
            task.addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }
            task.addOnFailureListener { if (continuation.isActive) continuation.resumeWithException(it) }
        }
        client.registerNativeQrPush(
            session,
            installationId(context),
            token,
            "com.zenlelix.pos.next",
        )
        // The token is saved only after the server call returns, so a failed registration leaves
        // the stored token unchanged.
        check(prefs(context).edit().putString("current_token", token).commit())
        return true
    }

    suspend fun unregister(context: Context, client: WebPosClient, session: WebPosSession) {
        if (!hasFirebase(context)) return
        try {
            client.unregisterNativeQrPush(session, installationId(context))
        } finally {
            clearScope(context)
        }
    }

    /**
     * Uses asynchronous apply, unlike the checked commits used elsewhere.
     */
    fun saveLatestToken(context: Context, token: String) {
        prefs(context).edit().putString("current_token", token).apply()
    }

    fun sameBoundBranch(context: Context, tenant: String, branch: String): Boolean {
        val prefs = prefs(context)
        // A missing bound value never equals a real string, so an unbound state matches nothing.
        return prefs.getString("bound_tenant", null) == tenant &&
            prefs.getString("bound_branch", null) == branch
    }

    fun sameBoundUser(context: Context, tenant: String, user: String): Boolean {
        val prefs = prefs(context)
        return prefs.getString("bound_tenant", null) == tenant &&
            prefs.getString("bound_user", null) == user
    }

    fun clearScope(context: Context) {
        // The installation id, the token and the pending table id are kept.
        prefs(context).edit()
            .remove("bound_tenant")
            .remove("bound_branch")
            .remove("bound_user")
            .remove("pending_news_id")
            .apply()
    }

    fun markReceived(context: Context, eventId: String): Boolean {
        val prefs = prefs(context)
        val seen = prefs.getString("shown_ids", "").orEmpty().split(",").filter(String::isNotBlank)
        if (eventId in seen) return false
        // Returns true only for a first sighting whose write was committed. The comma-joined
        // history keeps the last 200 ids.
        return prefs.edit().putString("shown_ids", (seen + eventId).takeLast(200).joinToString(",")).commit()
    }

    fun captureNotificationIntent(context: Context, intent: Intent?) {
        val newsId = intent?.getStringExtra("zenlelix_news_id")
        val newsTenant = intent?.getStringExtra("zenlelix_news_tenant_id")
        val newsUser = intent?.getStringExtra("zenlelix_news_user_id")
        // News extras are checked first. A valid news UUID for the bound tenant and user is
        // stored, and the method returns without looking at the table extras.
        if (newsId != null && newsTenant != null && newsUser != null) {
            val validNewsId = runCatching { UUID.fromString(newsId) }.isSuccess
            if (validNewsId && sameBoundUser(context, newsTenant, newsUser)) {
                val saved = prefs(context).edit().putString("pending_news_id", newsId).commit()
                if (saved) navigationRevision.intValue += 1
                return
            }
        }

        // Otherwise, all three table extras must exist, the table id must parse as a UUID, and the
        // tenant and branch must match the bound scope.
        val tableId = intent?.getStringExtra("zenlelix_qr_table_id") ?: return
        val tenantId = intent.getStringExtra("zenlelix_qr_tenant_id") ?: return
        val branchId = intent.getStringExtra("zenlelix_qr_branch_id") ?: return
        val validTableId = runCatching { UUID.fromString(tableId) }.isSuccess
        if (!validTableId || !sameBoundBranch(context, tenantId, branchId)) return
        if (prefs(context).edit().putString("pending_table_id", tableId).commit()) {
            navigationRevision.intValue += 1
        }
    }

    fun pendingTable(context: Context, session: WebPosSession): String? {
        // The scope is checked again on read, because clearScope leaves pending_table_id in place.
        if (!sameBoundBranch(context, session.tenantId, session.branchId)) return null
        return prefs(context).getString("pending_table_id", null)
    }

    fun clearPendingTable(context: Context) {
        prefs(context).edit().remove("pending_table_id").apply()
    }

    fun pendingNews(context: Context, session: WebPosSession): String? {
        if (!sameBoundUser(context, session.tenantId, session.employeeId)) return null
        return prefs(context).getString("pending_news_id", null)
    }

    fun clearPendingNews(context: Context) {
        prefs(context).edit().remove("pending_news_id").apply()
    }
}
