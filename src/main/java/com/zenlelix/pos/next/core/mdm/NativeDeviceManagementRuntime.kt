/*
 * Runs one background heartbeat loop per POS session. The loop reports printer diagnostics to the
 * web POS backend, publishes the returned health status and carries out pending remote device
 * commands. The object's start and stop replace a Worker under a lock. The Worker's coroutine
 * calls sendDeviceHeartbeat every 30 seconds and backs off on errors. It passes pending actions
 * through acknowledge and returns the results in one ACK batch. Observers read three state flows:
 * the device-lock flag, a refresh counter and the last health string. The lock flag is also stored
 * per tenant, branch and device code, and is restored whenever a Worker is created.
 */
package com.zenlelix.pos.next.core.mdm

import android.content.Context
import android.util.Log
import com.zenlelix.pos.next.core.print.NativePrintRuntime
import com.zenlelix.pos.next.core.push.NativeFcmRegistration
import com.zenlelix.pos.next.core.update.NativeApkUpdateManager
import com.zenlelix.pos.next.core.webpos.WebDeviceAction
import com.zenlelix.pos.next.core.webpos.WebDeviceCommandAck
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

internal object NativeDeviceManagementRuntime {
    private val _deviceLocked = MutableStateFlow(false)
    val deviceLocked: StateFlow<Boolean> = _deviceLocked
    private val _refreshRevision = MutableStateFlow(0)
    val refreshRevision: StateFlow<Int> = _refreshRevision
    private val _lastHealth = MutableStateFlow("offline")
    val lastHealth: StateFlow<String> = _lastHealth
    /**
     * Read and replaced only inside synchronized(guard), so concurrent start and stop calls cannot
     * leave two loops running.
     */
    private var worker: Worker? = null
    private val guard = Any()

    fun start(context: Context, client: WebPosClient, session: WebPosSession) {
        synchronized(guard) {
            // Calling start again for the same session, compared by id, tenant, branch and device
            // code, is a no-op while its loop is active. Any other case tears down the old worker
            // first.
            if (worker?.sameSession(session) == true && worker?.running() == true) return
            worker?.stop()
            worker = Worker(context.applicationContext, client, session).also {
                // The stored lock is published before the loop launches, so a locked device shows
                // as locked before the first heartbeat answers.
                _deviceLocked.value = it.restoreDeviceLock()
                it.start()
            }
        }
    }

    fun stop() {
        synchronized(guard) {
            worker?.stop()
            worker = null
            // Only the in-memory flag is cleared here. The stored lock is left as it is and is
            // read back by the next start.
            _deviceLocked.value = false
            _lastHealth.value = "offline"
        }
    }

    /**
     * Observers react to the counter changing, not to its value. The refresh_config and reload_ui
     * commands bump the same counter.
     */
    fun requestRefresh() { _refreshRevision.value += 1 }

    private class Worker(
        private val context: Context,
        private val client: WebPosClient,
        private val session: WebPosSession,
    ) {
        /**
         * Heartbeat and command network calls run on the IO dispatcher. Because stop cancels this
         * scope, a stopped Worker is discarded and replaced rather than restarted.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private var job: Job? = null
        private val failures = AtomicInteger(0)
        private val lockStore = NativeDeviceLockStore(
            context = context,
            tenantId = session.tenantId,
            branchId = session.branchId,
            deviceCode = session.deviceCode,
        )

        fun restoreDeviceLock(): Boolean = lockStore.isLocked()

        private fun updateDeviceLock(locked: Boolean) {
            // The in-memory flag is set even when storing it fails, so a remote lock still takes
            // effect for the current run.
            val persisted = lockStore.setLocked(locked)
            _deviceLocked.value = locked
            if (!persisted) {
                Log.e("CpIPOSMDM", "Device lock persistence failed; in-memory lock remains active")
            }
        }
        fun sameSession(other: WebPosSession) = other.id == session.id &&
            other.tenantId == session.tenantId &&
            other.branchId == session.branchId &&
            other.deviceCode == session.deviceCode
        fun running() = job?.isActive == true
        fun start() {
            if (job?.isActive == true) return
            job = scope.launch { loop() }
        }
        fun stop() { job?.cancel(); scope.cancel() }

        private suspend fun loop() {
            // Ends once stop cancels the scope. The delays then throw CancellationException, which
            // is rethrown below rather than counted as a failure.
            while (scope.isActive) {
                try {
                    val installationId = NativeFcmRegistration.installationId(context)
                    // If diagnostics cannot be read or parsed, a minimal object is sent instead so
                    // the heartbeat still goes out.
                    val diagnostics = runCatching { JSONObject(NativePrintRuntime.diagnostics()) }
                        .getOrElse { JSONObject().put("running", false).put("last_error", "diagnostics_unavailable") }
                    val response = client.sendDeviceHeartbeat(session, installationId, diagnostics)
                    _lastHealth.value = response.status
                    // A successful heartbeat resets the failure count, so the next error backs off
                    // from 15 seconds again.
                    failures.set(0)
                    if (response.pendingActions.isNotEmpty()) handle(response.pendingActions)
                    delay(30_000)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: WebPosApiException) {
                    // A blocked device or session locks the device, resets the failure count and
                    // retries at a fixed 15 seconds instead of backing off.
                    val blocked = error.code == "device_or_session_blocked"
                    if (blocked) {
                        updateDeviceLock(true)
                        _lastHealth.value = "blocked"
                        failures.set(0)
                    } else {
                        _lastHealth.value = "degraded"
                    }
                    // These statuses are logged as rejections, other API errors as failures. Both
                    // paths set the same health and delay.
                    if (error.status == 401 || error.status == 403 || error.status == 409) Log.w("CpIPOSMDM", "MDM heartbeat rejected: ${error.code}")
                    else Log.w("CpIPOSMDM", "MDM heartbeat failed: ${error.code}")
                    delay(if (blocked) 15_000 else backoff())
                } catch (error: Exception) {
                    Log.w("CpIPOSMDM", "MDM heartbeat failed: ${error.javaClass.simpleName}")
                    _lastHealth.value = "degraded"
                    delay(backoff())
                }
            }
        }

        // Delay grows with consecutive failures, capped at the fourth step.
        private fun backoff(): Long = when (failures.incrementAndGet().coerceAtMost(4)) {
            // Example: consecutive failures 1, 2 and 3 wait 15, 30 and 60 seconds. The fourth and
            // every later one wait 120 seconds, because the count is capped at 4 before matching.
            1 -> 15_000; 2 -> 30_000; 3 -> 60_000; else -> 120_000
        }

        // Executes at most 10 pending commands, then reports their results in one batch.
        private suspend fun handle(actions: List<WebDeviceAction>) {
            // Actions run one after another, in the order received. Anything after the first ten
            // gets no ACK in this batch.
            val acks = actions.take(10).map { action -> acknowledge(action) }
            if (acks.isEmpty()) return
            // A failed ACK is only logged, so the loop keeps its 30-second cadence.
            runCatching { client.ackDeviceCommands(session, acks) }
                .onFailure { Log.w("CpIPOSMDM", "MDM command ACK failed: ${it.javaClass.simpleName}") }
        }

        private suspend fun acknowledge(action: WebDeviceAction): WebDeviceCommandAck = when (action.commandType) {
            "test_printer" -> {
                // The test result is captured rather than thrown, and the print runtime is woken
                // whether the test succeeded or not.
                val result = runCatching { client.testAssignedNativePrinter(session) }
                NativePrintRuntime.wake()
                // Uses the API error code when the backend rejected the test, otherwise a generic
                // failure code.
                WebDeviceCommandAck(action.id, action.commandType, result.isSuccess, "executed", result.exceptionOrNull()?.let { (it as? WebPosApiException)?.code ?: "native_test_print_failed" }, result.exceptionOrNull()?.message)
            }
            "enable_device" -> { updateDeviceLock(false); WebDeviceCommandAck(action.id, action.commandType, true) }
            "disable_device" -> { updateDeviceLock(true); WebDeviceCommandAck(action.id, action.commandType, true) }
            "refresh_config", "reload_ui" -> { _refreshRevision.value += 1; WebDeviceCommandAck(action.id, action.commandType, true) }
            "request_diagnostics", "request_diagnostics_bundle", "test_network" -> WebDeviceCommandAck(action.id, action.commandType, true)
            "check_update" -> {
                // Update checks run only under this exact package name. Any other build reports
                // failure with native_release_only.
                if (context.packageName != "com.zenlelix.pos.next") {
                    WebDeviceCommandAck(
                        action.id,
                        action.commandType,
                        false,
                        errorCode = "native_release_only",
                        errorMessage = "Stable update checks require the signed production app.",
                    )
                } else {
                    // Success here only means the check was requested. Installing still needs
                    // confirmation on the device.
                    val result = runCatching { NativeApkUpdateManager.checkAndStart(context) }
                    WebDeviceCommandAck(
                        action.id,
                        action.commandType,
                        result.isSuccess,
                        "executed",
                        if (result.isSuccess) null else "native_update_lookup_failed",
                        if (result.isSuccess) {
                            "Stable update check requested; Android install confirmation is required."
                        } else {
                            "Unable to request signed stable update check."
                        },
                    )
                }
            }
            "restart_app" -> WebDeviceCommandAck(action.id, action.commandType, false, errorCode = "restart_requires_operator", errorMessage = "Android Native POS does not force-stop/restart itself remotely.")
            "restart_print_service", "restart_local_bridge", "clear_print_queue" -> WebDeviceCommandAck(action.id, action.commandType, false, errorCode = "unsupported_native_command", errorMessage = "This legacy bridge command is not applicable to Android Native POS.")
            else -> WebDeviceCommandAck(action.id, action.commandType, false, errorCode = "unknown_native_command", errorMessage = "Unsupported Android Native POS MDM command.")
        }
    }
}
