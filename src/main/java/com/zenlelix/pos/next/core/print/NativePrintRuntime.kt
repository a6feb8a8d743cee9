/*
 * Runs one background polling worker per POS session that claims native print jobs from the web
 * POS server, prints them through NativePrinterTransport and reports success or failure back.
 * NativePrintRuntime holds a single Worker under a lock: start replaces it unless the same session
 * is already running, wake shortens the current wait, and diagnostics reports its state as JSON.
 * Each pass checks the cached Android developer policy, gets or bootstraps an agent key stored in
 * shared preferences, sends a heartbeat at most once a minute, then claims jobs and processes them
 * in order. A printed-job ledger kept in memory and in preferences makes a job claimed again
 * within 24 hours get acknowledged as a duplicate instead of printed.
 */
package com.zenlelix.pos.next.core.print

import android.content.Context
import com.zenlelix.pos.next.core.push.NativeFcmRegistration
import com.zenlelix.pos.next.core.security.NativeAndroidDeveloperGuard
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object NativePrintRuntime {
    /**
     * Idle backoff steps in seconds: each empty pass moves one step further, up to 30 s, and a
     * pass that claims jobs or was woken resets to 1 s.
     */
    private val IDLE_SECONDS = longArrayOf(1, 3, 8, 15, 30)
    private var runtime: Worker? = null
    private val lock = Any()

    fun start(context: Context, client: WebPosClient, session: WebPosSession) {
        synchronized(lock) {
            val current = runtime
            // Calling start again with the same session while the loop is active does nothing; a
            // different session id, tenant, branch or device code, or a finished job, stops the
            // old worker and launches a new one.
            if (current != null && current.sameSession(session) && current.isRunning()) return
            current?.stop()
            runtime = Worker(context.applicationContext, client, session).also { it.start() }
        }
    }
    fun stop() { synchronized(lock) { runtime?.stop(); runtime = null } }
    fun wake() { synchronized(lock) { runtime?.wake() } }
    /**
     * With no worker this returns {"running":false}.
     */
    fun diagnostics(): String = synchronized(lock) { runtime?.diagnostics()?.toString() ?: JSONObject().put("running", false).toString() }

    private class Worker(
        private val context: Context,
        private val client: WebPosClient,
        private val session: WebPosSession,
    ) {
        /**
         * stop cancels this whole scope, so a stopped Worker is not reused;
         * NativePrintRuntime.start builds a new one instead.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private var job: Job? = null
        private val transport = NativePrinterTransport(context)
        private val prefs = context.getSharedPreferences("zenlelix_native_print_runtime_v2", Context.MODE_PRIVATE)
        /**
         * Partitions the stored agent key and printed ledger per tenant, branch and device.
         */
        private val scopeKey = "${session.tenantId}:${session.branchId}:${session.deviceCode}"
        private val wakeRequested = AtomicBoolean(false)
        /**
         * Read only by diagnostics; process sets it while handling a job.
         */
        private val printBusy = AtomicBoolean(false)
        private var idleIndex = 0
        private var lastHeartbeatAt = 0L
        private var lastJobId: String? = null
        private var lastTransport: String? = null
        private var lastSuccessAt: Long? = null
        private var lastError: String? = null
        private var lastDeveloperPolicyCheckAt = 0L
        /**
         * Keeps insertion order, oldest first, so rememberPrinted can trim to 120 entries from the
         * front.
         */
        private val recentPrinted = LinkedHashMap<String, Long>()
        /**
         * 24 hours, which is 86,400,000 ms.
         */
        private val printedTtlMs = 24L * 60L * 60L * 1000L

        fun sameSession(other: WebPosSession): Boolean = other.id == session.id && other.tenantId == session.tenantId && other.branchId == session.branchId && other.deviceCode == session.deviceCode
        fun isRunning(): Boolean = job?.isActive == true
        fun start() { if (job?.isActive == true) return; job = scope.launch { loop() } }
        fun stop() { job?.cancel(); scope.cancel() }
        fun wake() { wakeRequested.set(true) }
        fun diagnostics(): JSONObject = JSONObject().put("running", isRunning()).put("busy", printBusy.get()).put("device_code", session.deviceCode).put("last_job_id", lastJobId).put("last_transport", lastTransport).put("last_success_at", lastSuccessAt).put("last_error", lastError)

        private suspend fun loop() {
            while (scope.isActive) {
                // Cancellation is rethrown so stop ends the loop; any other failure is recorded in
                // lastError and counted as zero jobs, so the loop backs off instead of exiting.
                val count = try { tick() } catch (error: CancellationException) { throw error } catch (error: Exception) { lastError = error.message ?: error.javaClass.simpleName; 0 }
                val fast = count > 0 || wakeRequested.getAndSet(false)
                // Example: idleIndex starts at 0, so empty passes wait 1, 3, 8, 15, then 30 s
                // repeatedly; a pass that claims jobs waits 1 s and resets the index to 0.
                val seconds = if (fast) 1L else IDLE_SECONDS[idleIndex.coerceIn(0, IDLE_SECONDS.lastIndex)]
                if (fast) idleIndex = 0 else if (idleIndex < IDLE_SECONDS.lastIndex) idleIndex += 1
                var waited = 0L
                // Sleeping in 250 ms slices lets wake() end the wait within a quarter second; the
                // flag is left set here and consumed by getAndSet on the next pass, which then
                // counts as fast.
                while (waited < seconds * 1000L && scope.isActive && !wakeRequested.get()) { delay(250); waited += 250 }
            }
        }

        private suspend fun tick(): Int {
            // Refreshes the policy from the server at most every 15 s; ordinary failures are
            // swallowed so the cached value stays in force, while cancellation and non-Exception
            // throwables propagate.
            if (System.currentTimeMillis() - lastDeveloperPolicyCheckAt >= 15_000L) {
                lastDeveloperPolicyCheckAt = System.currentTimeMillis()
                runCatching {
                    val enabled = client.androidDeveloperPolicyEnabled(session)
                    NativeAndroidDeveloperGuard.rememberEnabled(context, session.tenantId, enabled)
                }.exceptionOrNull()?.let { if (it is CancellationException || it !is Exception) throw it }
            }
            val cachedPolicy = NativeAndroidDeveloperGuard.cachedEnabled(context, session.tenantId)
            // A missing cached policy blocks printing, as does an enabled policy when inspection
            // detects developer settings; the pass counts as idle.
            if (cachedPolicy == null || (cachedPolicy && NativeAndroidDeveloperGuard.inspect(context).detected)) {
                lastError = "android_developer_security_guard"
                return 0
            }
            val key = getOrBootstrapKey() ?: return 0
            // The heartbeat time is set only on success, so a heartbeat that fails with a status
            // other than 401/403 is retried on the next pass; 401/403 drops the key so the next
            // pass bootstraps a new one.
            if (System.currentTimeMillis() - lastHeartbeatAt >= 60_000L) {
                try { client.heartbeatNativePrintAgent(key); lastHeartbeatAt = System.currentTimeMillis() }
                catch (error: WebPosApiException) {
                    if (error.status == 401 || error.status == 403) { clearAgentKey(); return 0 }
                }
            }
            // On an auth failure the key is cleared and the error rethrown, so loop records it and
            // backs off.
            val jobs = try { client.claimNativePrintJobs(key) } catch (error: WebPosApiException) {
                if (error.status == 401 || error.status == 403) clearAgentKey()
                throw error
            }
            // Cleared only after a successful claim; process may set it again for individual jobs.
            lastError = null
            for (index in 0 until jobs.length()) {
                val row = jobs.optJSONObject(index) ?: continue
                process(key, row)
            }
            // Returns the full array length, including rows skipped as non-objects, so those still
            // make the next wait 1 s.
            return jobs.length()
        }

        private suspend fun getOrBootstrapKey(): String? {
            val prefKey = "agent_key:$scopeKey"
            // A stored value without the cpi_pa_ prefix is treated as absent and forces a new
            // bootstrap.
            val cached = prefs.getString(prefKey, null)?.takeIf { it.startsWith("cpi_pa_") }
            if (cached != null) return cached
            return try {
                // Any failure here returns null, so tick returns 0 and the loop backs off.
                val response = client.bootstrapNativePrintAgent(session, NativeFcmRegistration.installationId(context))
                val key = response.optString("agent_key").trim()
                if (!key.startsWith("cpi_pa_")) { lastError = "print_agent_key_missing"; return null }
                prefs.edit().putString(prefKey, key).apply()
                lastError = null
                key
            } catch (error: Exception) {
                lastError = error.message ?: "print_agent_bootstrap_failed"
                null
            }
        }

        private fun clearAgentKey() {
            prefs.edit().remove("agent_key:$scopeKey").apply()
            // Resetting lastHeartbeatAt makes the next pass send a heartbeat with the new key at
            // once.
            lastHeartbeatAt = 0L
        }

        private suspend fun process(key: String, row: JSONObject) {
            val jobId = row.optString("id").trim()
            val attemptId = row.optString("agent_attempt_id").trim()
            // Rows missing either id are skipped without an ack or fail report.
            if (jobId.isEmpty() || attemptId.isEmpty()) return
            lastJobId = jobId
            printBusy.set(true)
            try {
                // A job printed already is acknowledged with a synthetic provider id, zero bytes
                // and the transport "dedupe" instead of printing again; ack errors are ignored.
                if (wasPrinted(jobId)) {
                    runCatching { client.ackNativePrintJob(key, jobId, attemptId, "android-dedupe:$jobId", 0, "dedupe") }
                    return
                }
                val job = try {
                    transport.parseJob(row)
                } catch (error: NativePrintException) {
                    // Parse errors are reported with the exception's own code and retryable flag;
                    // lastError is left unchanged here.
                    runCatching { client.failNativePrintJob(key, jobId, attemptId, error.code, error.message ?: error.code, error.retryable) }
                    return
                }
                val result = try {
                    withContext(Dispatchers.IO) { transport.print(job) }
                } catch (error: NativePrintException) {
                    lastError = "${error.code}:${error.message.orEmpty()}"
                    runCatching { client.failNativePrintJob(key, jobId, attemptId, error.code, error.message ?: error.code, error.retryable) }
                    return
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    lastError = error.message ?: "native_print_failed"
                    runCatching { client.failNativePrintJob(key, jobId, attemptId, "native_print_failed", error.message ?: "Native print failed", true) }
                    return
                }
                // The ledger is written before the ack, so if the ack fails and the server hands
                // the job back, wasPrinted catches it; if writing throws, no ack is sent and
                // lastTransport and lastSuccessAt stay unchanged.
                val ledgerPersisted = try {
                    rememberPrinted(jobId)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    lastError = "print_ack_pending:${error.javaClass.simpleName}"
                    return
                }
                lastTransport = result.transport
                lastSuccessAt = System.currentTimeMillis()
                try {
                    client.ackNativePrintJob(key, jobId, attemptId, result.providerJobId, result.bytesSent, result.transport)
                    // A false commit still acknowledges the print, but lastError notes that only
                    // the in-memory record guards against a reprint.
                    lastError = if (ledgerPersisted) null else "print_dedupe_ledger_persist_failed"
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // The print already completed; the dedupe ledger keeps it from printing again.
                    lastError = "print_ack_pending:${error.javaClass.simpleName}"
                }
            } finally {
                // Runs on every exit, including the early returns above.
                printBusy.set(false)
            }
        }

        private fun wasPrinted(jobId: String): Boolean {
            val now = System.currentTimeMillis()
            // Expired in-memory entries are pruned on each check; memory is checked first, then
            // the persisted ledger, which outlives the process.
            recentPrinted.entries.removeAll { now - it.value >= printedTtlMs }
            if (recentPrinted.containsKey(jobId)) return true
            val ledger = readLedger(now)
            val printedAt = ledger.optLong(jobId, 0L)
            // Example: a job printed 23 hours ago counts as printed; one printed 25 hours ago does
            // not.
            return printedAt > 0L && now - printedAt < printedTtlMs
        }

        private fun rememberPrinted(jobId: String): Boolean {
            val now = System.currentTimeMillis()
            recentPrinted[jobId] = now
            // Evicts the oldest insertions until 120 remain.
            while (recentPrinted.size > 120) {
                val first = recentPrinted.keys.firstOrNull() ?: break
                recentPrinted.remove(first)
            }
            val ledger = readLedger(now)
            ledger.put(jobId, now)
            val keys = ledger.keys().asSequence().toList()
            if (keys.size > 120) {
                // Example: 123 entries after the put means the 3 with the smallest timestamps are
                // removed.
                keys.sortedBy { ledger.optLong(it, Long.MAX_VALUE) }.take(keys.size - 120).forEach { ledger.remove(it) }
            }
            // commit writes synchronously, and its result becomes ledgerPersisted in process.
            return prefs.edit().putString("printed:$scopeKey", ledger.toString()).commit()
        }

        private fun readLedger(now: Long): JSONObject {
            // Stored text that fails to parse is replaced with an empty ledger, dropping earlier
            // records.
            val ledger = runCatching { JSONObject(prefs.getString("printed:$scopeKey", "{}").orEmpty()) }
                .getOrElse { JSONObject() }
            ledger.keys().asSequence().toList().forEach { key ->
                val printedAt = ledger.optLong(key, 0L)
                // Drops entries with a missing or non-positive time or older than 24 hours; the
                // pruned copy is written back only by rememberPrinted.
                if (printedAt <= 0L || now - printedAt > printedTtlMs) ledger.remove(key)
            }
            return ledger
        }
    }
}
