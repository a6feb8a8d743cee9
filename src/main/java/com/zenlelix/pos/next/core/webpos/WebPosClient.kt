package com.zenlelix.pos.next.core.webpos

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.zenlelix.pos.next.core.offline.DemoReceiptLine
import com.zenlelix.pos.next.core.offline.DemoSaleReceipt
import com.zenlelix.pos.next.core.pos.Satang
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The POS Web API client. Every member moves to Dispatchers.IO itself. */
class WebPosClient(base: String, context: Context) {
    internal val base = base.trimEnd('/')
    internal val cookieManager = CookieManager(null, CookiePolicy.ACCEPT_ALL)
    internal val secureSessionStore: SecurePosSessionCookieStore? =
        runCatching { SecurePosSessionCookieStore(context) }.getOrNull()

    init {
        // The saved session cookie comes back, so a restarted app keeps its session.
        secureSessionStore?.restore()?.let { cookie ->
            cookieManager.put(URI(this.base), mapOf("Set-Cookie" to listOf(cookie)))
        }
    }

    /** The stored session, read back from its cookie; null when there is none. */
    suspend fun synchronizedShiftSession(): WebPosSession? =
        call("GET", "/api/pos/session").optJSONObject("session")?.let(::parseSession)

    /** Revokes the session on the server and forgets the stored cookie. */
    suspend fun logoutCurrentPosSession(): Boolean {
        val revoked = call("POST", "/api/pos/logout", JSONObject()).optBoolean("revoked")
        secureSessionStore?.clear()
        cookieManager.cookieStore.removeAll()
        return revoked
    }

    /** Starts a sign-in: the store with its branches, by its store code. */
    suspend fun findStore(storeCode: String): WebStore =
        parseStore(call("POST", "/api/pos/store-lookup", JSONObject().put("store_code", storeCode)).getJSONObject("store"))

    suspend fun selectEntryBranch(branchId: String) {
        call("POST", "/api/pos/entry-branch", JSONObject().put("branch_id", branchId))
    }

    suspend fun verifyEmployee(employeeCode: String): WebEmployee =
        call("POST", "/api/pos/entry-employee", JSONObject().put("employee_code", employeeCode)).getJSONObject("employee").let {
            WebEmployee(it.optString("id"), it.optString("name"), it.optString("code"))
        }

    suspend fun verifyEmployeePin(pin: String) {
        call("POST", "/api/pos/entry-pin", JSONObject().put("pin", pin))
    }

    suspend fun listEntryDevices(): WebCashierDevices {
        val data = call("GET", "/api/pos/entry-devices")
        val rows = data.optJSONArray("devices") ?: JSONArray()
        val denial = data.optJSONObject("entry_denial")
        return WebCashierDevices(
            branchId = data.optString("branch_id"),
            branchName = data.optString("branch_name"),
            employeeName = data.optString("employee_name"),
            canOverrideInUse = data.optBoolean("can_override_in_use"),
            devices = List(rows.length()) { index ->
                val row = rows.getJSONObject(index)
                WebCashierDevice(
                    id = row.optString("id"),
                    code = row.optString("code"),
                    name = row.optString("name"),
                    counterName = row.optString("counter_name"),
                    status = row.optString("status"),
                    currentUserName = row.optString("current_user_name").takeIf { !row.isNull("current_user_name") },
                )
            },
            entryAllowed = data.optBoolean("entry_allowed", true),
            entryDenial = denial?.let {
                WebEntryAccessDenial(
                    code = it.optString("code"),
                    title = it.optString("title"),
                    message = it.optString("message"),
                    expiresAt = it.optString("expires_at").takeIf { value -> value.isNotBlank() },
                    kind = it.optString("kind"),
                )
            },
        )
    }

    /** Claims a cashier device of the chosen branch; the session cookie comes with the reply. */
    suspend fun claimDevice(deviceId: String, overrideInUse: Boolean): WebPosSession =
        parseSession(call("POST", "/api/pos/claim-device", JSONObject().put("device_id", deviceId).put("override_in_use", overrideInUse)).getJSONObject("session"))

    suspend fun posEntitlements(session: WebPosSession, fresh: Boolean): WebPosEntitlements {
        val source = call("GET", "/api/pos/entitlements?branch_id=${queryValue(session.branchId)}&fresh=$fresh").getJSONObject("entitlements")
        val modes = source.optJSONObject("sales_modes") ?: JSONObject()
        return WebPosEntitlements(
            tenantId = source.optString("tenant_id"),
            branchId = source.optString("branch_id"),
            features = source.optJSONObject("features").booleans(),
            menuPolicy = source.optJSONObject("menu_policy").booleans(),
            isCustom = source.optBoolean("is_custom"),
            isInternalTestFull = source.optBoolean("is_internal_test_full"),
            salesModes = WebPosSalesModes(
                takeaway = modes.optBoolean("takeaway"),
                dineIn = modes.optBoolean("dine_in"),
                buffetTable = modes.optBoolean("buffet_table"),
                delivery = modes.optBoolean("delivery"),
                generalSale = modes.optBoolean("general_sale"),
                opticalRetail = modes.optBoolean("optical_retail"),
            ),
            opticalMoreAccess = source.optJSONObject("optical_more_access").booleans(),
        )
    }

    /** Leaves the current session and returns the store, so that another branch can be chosen. */
    suspend fun switchToBranchChooser(): WebStore {
        val store = parseStore(call("POST", "/api/pos/switch-branch", JSONObject()).getJSONObject("store"))
        secureSessionStore?.clear()
        return store
    }

    suspend fun registerNativeQrPush(session: WebPosSession, installationId: String, token: String, packageName: String) {
        call("POST", "/api/pos/native-push/register", JSONObject().put("branch_id", session.branchId)
            .put("installation_id", installationId).put("token", token).put("package_name", packageName))
    }

    suspend fun unregisterNativeQrPush(session: WebPosSession, installationId: String) {
        call("POST", "/api/pos/native-push/unregister", JSONObject().put("branch_id", session.branchId).put("installation_id", installationId))
    }

    /** Completed bills of the branch, newest first, one page at a time; dates are Bangkok days. */
    suspend fun receiptHistory(
        session: WebPosSession,
        query: String = "",
        from: LocalDate? = null,
        to: LocalDate? = null,
        payment: String = "all",
        page: Int = 1,
        pageSize: Int = 20,
    ): WebReceiptHistory = parseHistory(
        call("GET", "/api/pos/receipts?branch_id=${queryValue(session.branchId)}&q=${queryValue(query)}&from=${from ?: ""}&to=${to ?: ""}" +
            "&payment=${queryValue(payment)}&page=$page&page_size=$pageSize"),
        session,
    )

    suspend fun androidDeveloperPolicyEnabled(session: WebPosSession): Boolean =
        call("GET", "/api/pos/android-developer-policy?branch_id=${queryValue(session.branchId)}").optBoolean("enabled")

    /** Enrols this installation as the device's print agent; the reply carries its agent_key. */
    suspend fun bootstrapNativePrintAgent(session: WebPosSession, installationId: String): JSONObject =
        call("POST", "/api/pos/native-print/bootstrap", JSONObject().put("branch_id", session.branchId).put("installation_id", installationId))

    suspend fun heartbeatNativePrintAgent(agentKey: String) {
        call("POST", "/api/pos/native-print/heartbeat", JSONObject(), headers = agentAuthorization(agentKey))
    }

    suspend fun claimNativePrintJobs(agentKey: String): JSONArray =
        call("POST", "/api/pos/native-print/claim", JSONObject(), headers = agentAuthorization(agentKey)).optJSONArray("jobs") ?: JSONArray()

    suspend fun ackNativePrintJob(agentKey: String, jobId: String, attemptId: String, providerJobId: String, bytesSent: Int, transport: String) {
        call("POST", "/api/pos/native-print/ack", JSONObject().put("job_id", jobId).put("attempt_id", attemptId)
            .put("provider_job_id", providerJobId).put("bytes_sent", bytesSent).put("transport", transport), headers = agentAuthorization(agentKey))
    }

    suspend fun failNativePrintJob(agentKey: String, jobId: String, attemptId: String, errorCode: String, errorMessage: String, retryable: Boolean) {
        call("POST", "/api/pos/native-print/fail", JSONObject().put("job_id", jobId).put("attempt_id", attemptId)
            .put("error_code", errorCode).put("error_message", errorMessage).put("retryable", retryable), headers = agentAuthorization(agentKey))
    }

    /** Queues a test page on the printer assigned to this device. */
    suspend fun testAssignedNativePrinter(session: WebPosSession) {
        call("POST", "/api/pos/native-print/test", JSONObject().put("branch_id", session.branchId))
    }

    suspend fun sendDeviceHeartbeat(session: WebPosSession, installationId: String, diagnostics: JSONObject): WebDeviceHeartbeatResult {
        val data = call("POST", "/api/pos/device/heartbeat", JSONObject().put("branch_id", session.branchId)
            .put("installation_id", installationId).put("print_diagnostics", diagnostics))
        val rows = data.optJSONArray("pending_actions") ?: JSONArray()
        return WebDeviceHeartbeatResult(
            status = data.optString("status"),
            summary = data.optString("summary"),
            pendingActions = List(rows.length()) { index ->
                rows.getJSONObject(index).let { WebDeviceAction(it.optString("id"), it.optString("command_type"), it.optString("issued_at")) }
            },
        )
    }

    suspend fun ackDeviceCommands(session: WebPosSession, acks: List<WebDeviceCommandAck>) {
        val results = JSONArray(acks.map {
            JSONObject().put("id", it.id).put("command_type", it.commandType).put("applied", it.applied).put("phase", it.phase)
                .put("error_code", it.errorCode ?: JSONObject.NULL).put("error_message", it.errorMessage ?: JSONObject.NULL)
        })
        call("POST", "/api/pos/device/commands/ack", JSONObject().put("branch_id", session.branchId).put("results", results))
    }

    /** The tax lines that sales add to or deduct from a bill. */
    suspend fun taxSettings(session: WebPosSession): WebTaxSettings =
        parseTaxSettings(call("GET", "/api/pos/tax-settings?branch_id=${queryValue(session.branchId)}"))

    suspend fun saveTaxSettings(session: WebPosSession, settings: WebTaxSettings): WebTaxSettings {
        val lines = JSONArray(settings.lines.map {
            JSONObject().put("id", it.id).put("label", it.label).put("rate_pct", it.ratePct).put("mode", it.mode).put("active", it.active)
        })
        return parseTaxSettings(call("POST", "/api/pos/tax-settings", JSONObject().put("branch_id", session.branchId).put("enabled", settings.enabled)
            .put("calculation_base", settings.calculationBase).put("lines", lines)))
    }

    /** The branch's POS users with the devices a user can be scoped to. */
    suspend fun posUsers(session: WebPosSession): WebPosUsersSnapshot =
        parsePosUsersSnapshot(call("GET", "/api/pos/users?branch_id=${queryValue(session.branchId)}"))

    suspend fun createPosUser(
        session: WebPosSession, fullName: String, email: String, role: String, employeeCode: String, position: String, permissionRole: String,
        pin: String, scopeMode: String, deviceId: String, canCancel: Boolean, approvalPin: String,
    ) {
        call("POST", "/api/pos/users", JSONObject().put("branch_id", session.branchId).put("full_name", fullName).put("email", email).put("role", role)
            .put("employee_code", employeeCode).put("position_title", position).put("permission_role", permissionRole).put("pin", pin)
            .put("scope_mode", scopeMode).put("device_id", deviceId.ifBlank { null } ?: JSONObject.NULL)
            .put("can_approve_cancel_bill", canCancel).put("approval_pin", approvalPin))
    }

    suspend fun updatePosUserProfile(
        session: WebPosSession, row: WebPosUserRow, fullName: String, email: String, role: String, employeeCode: String, position: String,
        permissionRole: String, approvalPin: String,
    ) {
        call("POST", "/api/pos/users/profile", JSONObject().put("branch_id", session.branchId).put("user_id", row.userId).put("full_name", fullName)
            .put("email", email).put("role", role).put("employee_code", employeeCode).put("position_title", position)
            .put("permission_role", permissionRole).put("approval_pin", approvalPin))
    }

    suspend fun setPosUserDeviceScope(session: WebPosSession, userId: String, scopeMode: String, deviceId: String) {
        call("POST", "/api/pos/users/device-scope", JSONObject().put("branch_id", session.branchId).put("user_id", userId).put("scope_mode", scopeMode)
            .put("device_id", deviceId.ifBlank { null } ?: JSONObject.NULL))
    }

    suspend fun setPosUserActive(session: WebPosSession, userId: String, active: Boolean) {
        call("POST", "/api/pos/users/active", JSONObject().put("branch_id", session.branchId).put("user_id", userId).put("active", active))
    }

    suspend fun setPosUserPin(session: WebPosSession, userId: String, pin: String, approvalPin: String) {
        call("POST", "/api/pos/users/pin", JSONObject().put("branch_id", session.branchId).put("user_id", userId).put("pin", pin).put("approval_pin", approvalPin))
    }

    /** Lets a staff user approve bill cancellations with a PIN of their own, or takes that right away. */
    suspend fun setPosUserCancelBillApproval(session: WebPosSession, userId: String, enabled: Boolean, pin: String, approvalPin: String) {
        call("POST", "/api/pos/users/cancel-bill-approval", JSONObject().put("branch_id", session.branchId).put("user_id", userId)
            .put("enabled", enabled).put("pin", pin).put("approval_pin", approvalPin))
    }

    /** Removes the user from this branch. */
    suspend fun deletePosUser(session: WebPosSession, userId: String) {
        call("POST", "/api/pos/users/delete", JSONObject().put("branch_id", session.branchId).put("user_id", userId))
    }

    /** Transfer accounts (bank, PromptPay, QR) of every branch, shared with the transfer payment page. */
    suspend fun paymentSettings(session: WebPosSession): WebPaymentSettingsSnapshot =
        parsePaymentSettingsSnapshot(call("GET", "/api/pos/payment-settings?branch_id=${queryValue(session.branchId)}"))

    /** Creates the account when its id is blank, otherwise updates it. */
    suspend fun savePaymentSettingsAccount(session: WebPosSession, account: WebPaymentSettingsAccount) {
        val source = JSONObject().put("id", account.id).put("branch_id", account.branchId).put("bank_name", account.bankName)
            .put("account_name", account.accountName).put("account_number", account.accountNumber).put("promptpay_id", account.promptPayPhone)
            .put("qr_image_url", account.qrImageUrl).put("qr_mode", account.qrMode).put("applies_to_all_branches", account.appliesToAllBranches)
            .put("active", account.active)
        call("POST", "/api/pos/payment-settings/accounts", JSONObject().put("branch_id", session.branchId).put("account", source))
    }

    /** Deletes the account once an Owner/Manager PIN approves it. */
    suspend fun deletePaymentSettingsAccount(session: WebPosSession, id: String, pin: String) {
        call("POST", "/api/pos/payment-settings/accounts/delete", JSONObject().put("branch_id", session.branchId).put("id", id).put("pin", pin))
    }

    private fun agentAuthorization(agentKey: String) = mapOf("Authorization" to "Bearer $agentKey")

    private suspend fun call(method: String, path: String, body: JSONObject? = null, connectTimeoutMs: Int = 10_000, readTimeoutMs: Int = 20_000, headers: Map<String, String> = emptyMap()): JSONObject = withContext(Dispatchers.IO) {
        require(path.startsWith("/") && !path.startsWith("//"))
        val url = URL("$base$path")
        val connection = url.openConnection() as HttpURLConnection
        val startedAt = SystemClock.elapsedRealtime()
        var responseCode = -1
        val result = runCatching {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = connectTimeoutMs.coerceIn(1_000, 30_000)
            connection.readTimeout = readTimeoutMs.coerceIn(1_000, 60_000)
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "ZenleLix-Native-Android/2")
            connection.setRequestProperty("X-ZenleLix-Client", "native-android")
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            cookieManager.get(url.toURI(), emptyMap()).forEach { (name, values) ->
                if (name.equals("Cookie", true)) connection.setRequestProperty("Cookie", values.joinToString("; "))
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            responseCode = connection.responseCode
            readEnvelope(connection, url, responseCode)
        }
        val duration = SystemClock.elapsedRealtime() - startedAt
        if (duration >= 2_500) Log.w("ZenleLixHttp", "Slow POS API $method ${path.substringBefore("?")} ${duration}ms status=$responseCode")
        connection.disconnect()
        result.getOrThrow()
    }
}

private fun JSONObject?.booleans(): Map<String, Boolean> =
    this?.keys()?.asSequence()?.associateWith { optBoolean(it) }.orEmpty()

private fun parseStore(source: JSONObject): WebStore {
    val rows = source.optJSONArray("branches") ?: JSONArray()
    return WebStore(
        tenantId = source.optString("tenant_id"),
        name = source.optString("name"),
        branches = List(rows.length()) { index ->
            rows.getJSONObject(index).let { WebBranch(it.optString("id"), it.optString("name"), it.optString("code")) }
        },
    )
}

internal fun parseSession(source: JSONObject): WebPosSession = WebPosSession(
    id = source.optString("id"),
    tenantId = source.optString("tenant_id"),
    branchId = source.optString("branch_id"),
    branchName = source.optString("branch_name"),
    storeName = source.optString("store_name"),
    cashierName = source.optString("cashier_name"),
    employeeId = source.optString("employee_id"),
    deviceCode = source.optString("device_code"),
    shiftId = source.optString("shift_id").takeIf { it.isNotBlank() && it != "null" },
    canOpenShift = source.optBoolean("can_open_shift"),
    canSell = source.optBoolean("can_sell"),
    canManageTables = source.optBoolean("can_manage_tables"),
    canCloseShift = source.optBoolean("can_close_shift"),
    role = source.optString("role", "staff"),
)

internal fun parseStoreSettings(data: JSONObject): WebStoreSettings {
    val store = data.optJSONObject("store") ?: data
    return WebStoreSettings(
        store.optString(""),
        code = store.optString("code"),
        displayName = store.optString("display_name").ifBlank { store.optString("name") },
        logoUrl = store.optString("logo_url"),
        companyAddress = store.optString("company_address"),
        contactPhone = store.optString("contact_phone"),
    )
}

internal fun parsePosNotificationSettings(data: JSONObject): WebPosNotificationSettings {
    val source = data.optJSONObject("notification_settings") ?: data
    return WebPosNotificationSettings(
        popupEnabled = source.optBoolean("table_qr_popup_enabled", true),
        soundEnabled = source.optBoolean("table_qr_sound_enabled", true),
        soundVolume = source.optDouble("table_qr_sound_volume", 0.8)
            .toFloat()
            .coerceIn(0f, 1f),
    )
}

internal fun parseQrActivityPage(data: JSONObject, fallbackCursor: String): WebQrActivityPage {
    val rows = data.optJSONArray("events") ?: JSONArray()
    val events = buildList {
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            val eventType = row.optString("event_type")
            if (eventType !in setOf("order", "call_staff", "request_checkout")) continue
            val orderId = row.optString("")
            val tableId = row.optString("table_id")
            if (runCatching { UUID.fromString(orderId) }.isFailure) continue
            if (runCatching { UUID.fromString(tableId) }.isFailure) continue
            add(
                WebQrActivityEvent(
                    id = orderId,
                    tableId = tableId,
                    tableCode = row.optJSONObject("table")?.optString("table_code").orEmpty(),
                    type = eventType,
                    itemCount = row.optInt("item_count", 0).coerceAtLeast(0),
                    subtotal = row.opt("subtotal")
                        ?.takeIf { it != JSONObject.NULL }
                        ?.toString()
                        ?.let { runCatching { Satang.fromBaht(it) }.getOrNull() },
                    createdAt = row.optString("created_at"),
                ),
            )
        }
    }
    return WebQrActivityPage(
        events = events,
        cursor = data.optString("cursor").ifBlank { fallbackCursor },
        serverTime = data.optString("server_time").ifBlank { fallbackCursor },
    )
}

internal fun parseTableOrderQr(
    data: JSONObject,
    expectedTableId: String,
    trustedOrigin: String,
): WebTableOrderQr {
    require(data.optString("table_id") == expectedTableId) { "qr_table_scope_mismatch" }
    val trustedBase = URL(trustedOrigin)
    val orderUrl = URL(data.optString("order_url"))
    // The order link must point at the trusted origin's table-order pages over HTTPS.
    require(
        orderUrl.protocol == "https" &&
            orderUrl.host.equals(trustedBase.host, ignoreCase = true) &&
            orderUrl.port == trustedBase.port &&
            orderUrl.path.startsWith("/table-order/"),
    ) { "qr_order_url_untrusted" }
    val dataUrl = data.optString("qr_data_url")
    require(
        dataUrl.startsWith("data:image/png;base64,") &&
            dataUrl.length <= 1_500_000,
    ) { "qr_image_invalid" }
    val qrSessionId = data.optString("qr_session_id")
    val tableSessionId = data.optString("table_session_id")
    require(
        runCatching { UUID.fromString(qrSessionId) }.isSuccess &&
            runCatching { UUID.fromString(tableSessionId) }.isSuccess,
    ) { "qr_server_session_invalid" }
    val expiresAt = data.optString("expires_at")
    require(runCatching { Instant.parse(expiresAt) }.isSuccess) { "qr_expiry_invalid" }
    return WebTableOrderQr(
        tableId = expectedTableId,
        tableCode = data.optString("table_code"),
        tableName = data.optString("table_name"),
        tableSessionId = tableSessionId,
        qrSessionId = qrSessionId,
        orderUrl = data.optString("order_url"),
        qrPngBase64 = dataUrl.removePrefix("data:image/png;base64,"),
        expiresAt = expiresAt,
        expiryMode = data.optString("expiry_mode"),
    )
}

internal fun hasDiningCustomMetadata(metadata: JSONObject?): Boolean =
    metadata?.keys()?.asSequence()?.any { it !in setOf("source", "pos_edit_updated_at") } == true

internal fun mergeCanonicalProductMedia(
    products: List<WebPosProduct>,
    images: JSONObject,
): List<WebPosProduct> = products.map { product ->
    val media = images.optJSONObject(product.id)
    val resolved = listOf(
        media?.optString("thumbnail_url"),
        media?.optString("image_url"),
        product.imageUrl,
    ).firstNotNullOfOrNull { value -> value?.trim()?.takeIf { it.startsWith("https://") } }
    product.copy(imageUrl = resolved)
}

internal fun parseOptionalSpecialPrice(raw: Any?): Satang? {
    val text = raw?.takeUnless { it == JSONObject.NULL }?.toString()
        ?.takeIf { it.isNotBlank() && it != "null" }
        ?: return null
    return runCatching { Satang.fromBaht(text) }
        .getOrNull()
        ?.takeIf { it >= Satang.ZERO }
}

internal fun parseHistory(
    data: JSONObject,
    session: WebPosSession,
): WebReceiptHistory {
    val branch = data.optJSONObject("branch")
    val store = branch?.optJSONObject("store_profile")
    val branchName = branch?.optString("name")?.takeIf { it.isNotBlank() } ?: session.branchName
    val storeName = store?.optString("display_name")?.takeIf { it.isNotBlank() }
        ?: session.storeName
    val companyAddress = store?.optString("company_address")?.takeIf { it.isNotBlank() }
    val contactPhone = store?.optString("contact_phone")?.takeIf { it.isNotBlank() }
    val records = data.optJSONArray("records") ?: JSONArray()
    val historyRecords = buildList {
        for (index in 0 until records.length()) {
            val source = records.optJSONObject(index) ?: continue
            val orderId = source.optString("orderId").takeIf { it.isNotBlank() } ?: continue
            val orderNumber = source.optString("orderNo").takeIf { it.isNotBlank() } ?: orderId
            val total = source.optMoney("totalAmount")
            val paidTotal = source.optMoney("paidTotal")
            val payments = source.optJSONArray("paymentMethods") ?: JSONArray()
            val methods = buildList {
                for (methodIndex in 0 until payments.length()) {
                    payments.optString(methodIndex).takeIf { it.isNotBlank() }?.let(::add)
                }
            }
            val receivedCash = source.optMoney("cashReceived")
            val received = when {
                receivedCash > Satang.ZERO -> receivedCash
                "cash" in methods -> paidTotal
                else -> paidTotal
            }
            val change = source.optMoney("changeAmount")
            val lines = receiptLines(source.optJSONArray("items") ?: JSONArray())
            val receipt = DemoSaleReceipt(
                orderId = orderId,
                orderNo = orderNumber,
                createdAtMs = isoMillis(source.optString("createdAt")),
                branchName = branchName,
                deviceCode = session.deviceCode,
                orderTypeLabel = if (source.optString("orderType") == "dine_in") {
                    ""
                } else {
                    ""
                },
                lines = lines,
                total = total,
                received = received,
                change = change,
                isPaid = false,
                storeName = storeName,
                companyAddress = companyAddress,
                contactPhone = contactPhone,
                cashierName = source.optString("cashierName")
                    .takeIf { it.isNotBlank() && it != "-" }
                    ?: session.cashierName,
                null,
                paymentMethod = if ("bank_transfer" in methods) "bank_transfer" else "cash",
                discount = source.optMoney("discountAmount"),
                subtotal = source.optMoney("subtotal").takeIf { it > Satang.ZERO },
            )
            add(
                WebReceiptHistoryRecord(
                    orderId = orderId,
                    orderNo = orderNumber,
                    status = source.optString("status"),
                    createdAtMs = receipt.createdAtMs,
                    paymentMethods = methods,
                    receipt = receipt,
                ),
            )
        }
    }
    val pagination = data.optJSONObject("pagination")
    return WebReceiptHistory(
        records = historyRecords,
        page = pagination?.optInt("page", 1) ?: 1,
        pageSize = pagination?.optInt("page_size", historyRecords.size.coerceAtLeast(1))
            ?: historyRecords.size.coerceAtLeast(1),
        total = pagination?.optInt("total", historyRecords.size) ?: historyRecords.size,
        totalPages = pagination?.optInt("total_pages", if (historyRecords.isEmpty()) 0 else 1)
            ?: if (historyRecords.isEmpty()) 0 else 1,
    )
}

private fun receiptLines(rows: JSONArray): List<DemoReceiptLine> {
    return buildList {
        for (index in 0 until rows.length()) {
            val item = rows.optJSONObject(index) ?: continue
            val productId = item.optString("product_id")
                .ifBlank { item.optString("").ifBlank { "unknown-$index" } }
            val name = item.optString("name").ifBlank { productId }
            val quantity = item.optInt("quantity", 0)
            if (quantity > 0) {
                add(DemoReceiptLine(productId, name, quantity, item.optMoney("unit_price")))
            }
        }
    }
}

private fun JSONObject.optMoney(key: String): Satang =
    opt(key)?.takeIf { it != JSONObject.NULL }
        ?.toString()
        ?.let { value -> runCatching { Satang.fromBaht(value) }.getOrNull() }
        ?: Satang.ZERO

private fun isoMillis(value: String?): Long =
    value?.takeIf { it.isNotBlank() }
        ?.let { raw -> runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull() }
        ?: System.currentTimeMillis()

private fun queryValue(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())

internal fun productImageUrlFrom(
    item: JSONObject,
    supabaseUrl: String = "",
): String? = directProductImageUrl(item)
    ?: publicProductMediaUrl(productMediaObjectPath(item), supabaseUrl)

internal fun publicProductMediaUrl(
    objectPath: String?,
    supabaseUrl: String,
): String? {
    val path = objectPath?.trim()?.trimStart(*charArrayOf())?.takeIf { it.isNotBlank() } ?: return null
    val base = supabaseUrl.trim().trimEnd(*charArrayOf())
    if (!base.startsWith("https://")) return null
    return "$base/storage/v1/object/public/product-media/$path"
}

private fun directProductImageUrl(item: JSONObject): String? {
    val urlKeys = listOf(
        "image_url", "imageUrl", "photo_url", "photoUrl", "thumbnail_url", "thumbnailUrl",
        "display_url", "displayUrl",
    )
    urlKeys.firstNotNullOfOrNull(item::optHttpsUrl)?.let { return it }
    listOf("media", "media_asset", "mediaAsset", "product_media_asset", "productMediaAsset")
        .mapNotNull(item::optJSONObject)
        .forEach { nested -> urlKeys.firstNotNullOfOrNull(nested::optHttpsUrl)?.let { return it } }
    listOf("media_assets", "mediaAssets", "product_media_assets", "productMediaAssets")
        .mapNotNull(item::optJSONArray)
        .forEach { assets ->
            for (index in 0 until assets.length()) {
                val asset = assets.optJSONObject(index) ?: continue
                urlKeys.firstNotNullOfOrNull(asset::optHttpsUrl)?.let { return it }
            }
        }
    return null
}

private fun productMediaObjectPath(item: JSONObject): String? {
    val pathKeys = listOf(
        "thumbnail_object_path", "thumbnailObjectPath", "display_object_path", "displayObjectPath",
    )
    pathKeys.firstNotNullOfOrNull(item::optPath)?.let { return it }
    listOf("media", "media_asset", "mediaAsset", "product_media_asset", "productMediaAsset")
        .mapNotNull(item::optJSONObject)
        .forEach { nested -> pathKeys.firstNotNullOfOrNull(nested::optPath)?.let { return it } }
    listOf("media_assets", "mediaAssets", "product_media_assets", "productMediaAssets")
        .mapNotNull(item::optJSONArray)
        .forEach { assets ->
            for (index in 0 until assets.length()) {
                val asset = assets.optJSONObject(index) ?: continue
                pathKeys.firstNotNullOfOrNull(asset::optPath)?.let { return it }
            }
        }
    return null
}

private fun JSONObject.optHttpsUrl(key: String): String? =
    optString(key).trim().takeIf { it.startsWith("https://") }

private fun JSONObject.optPath(key: String): String? =
    optString(key).trim().takeIf { it.isNotBlank() && !it.startsWith("http://") && !it.startsWith("https://") }

internal fun parseTaxSettings(data: JSONObject): WebTaxSettings {
    val source = data.optJSONObject("tax_settings") ?: data
    val rows = source.optJSONArray("lines") ?: JSONArray()
    return WebTaxSettings(
        enabled = source.optBoolean("enabled"),
        calculationBase = source.optString("calculation_base"),
        lines = List(rows.length()) { index ->
            rows.getJSONObject(index).let {
                WebTaxLineSettings(it.optString("id"), it.optString("label"), it.optDouble("rate_pct", 0.0), it.optString("mode"), it.optBoolean("active"))
            }
        },
    )
}

internal fun parsePosUsersSnapshot(data: JSONObject): WebPosUsersSnapshot {
    val users = data.optJSONArray("items") ?: JSONArray()
    val devices = data.optJSONArray("devices") ?: JSONArray()
    return WebPosUsersSnapshot(
        items = List(users.length()) { index ->
            val row = users.getJSONObject(index)
            WebPosUserRow(
                userId = row.optString("user_id"),
                branchId = row.optString("branch_id"),
                branchName = row.optString("branch_name"),
                branchCode = row.optString("branch_code"),
                role = row.optString("role", "staff"),
                permissionRole = row.optString("permission_role"),
                positionTitle = row.optString("position_title"),
                employeeCode = row.optString("employee_code"),
                fullName = row.optString("full_name"),
                email = row.optString("email"),
                active = row.optBoolean("active", true),
                canEdit = row.optBoolean("can_edit"),
                canDelete = row.optBoolean("can_delete"),
                protectedOwner = row.optBoolean("protected_owner"),
                canApproveCancelBill = row.optBoolean("can_approve_cancel_bill"),
                scopeMode = row.optString("scope_mode", "all"),
                deviceId = row.optString("device_id").takeIf { it.isNotBlank() && it != "null" },
            )
        },
        devices = List(devices.length()) { index ->
            val row = devices.getJSONObject(index)
            WebSettingsDevice(
                id = row.optString("id"),
                branchId = row.optString("branch_id"),
                deviceCode = row.optString("device_code"),
                deviceName = row.optString("device_name"),
                deviceType = row.optString("device_type"),
                status = row.optString("status"),
                locked = row.optBoolean("locked"),
                counterName = row.optString("counter_name"),
                location = row.optString("location"),
                lastSeenAt = row.optString("last_seen_at").takeIf { it.isNotBlank() && it != "null" },
            )
        },
        canAdd = data.optBoolean("can_add"),
        canDelete = data.optBoolean("can_delete"),
    )
}

internal fun parsePaymentSettingsSnapshot(data: JSONObject): WebPaymentSettingsSnapshot {
    val accounts = data.optJSONArray("accounts") ?: JSONArray()
    val branches = data.optJSONArray("branches") ?: JSONArray()
    return WebPaymentSettingsSnapshot(
        accounts = List(accounts.length()) { index ->
            val row = accounts.getJSONObject(index)
            WebPaymentSettingsAccount(
                id = row.optString("id"),
                branchId = row.optString("branch_id"),
                bankName = row.optString("bank_name"),
                accountName = row.optString("account_name"),
                accountNumber = row.optString("account_number"),
                promptPayPhone = row.optString("promptpay_id"),
                qrImageUrl = row.optString("qr_image_url"),
                qrMode = row.optString("qr_mode", "promptpay_link"),
                appliesToAllBranches = row.optBoolean("applies_to_all_branches"),
                active = row.optBoolean("active"),
            )
        },
        branches = List(branches.length()) { index ->
            branches.getJSONObject(index).let { WebPaymentSettingsBranch(it.optString("id"), it.optString("name"), it.optString("code"), it.optBoolean("active", true)) }
        },
        canManage = data.optBoolean("can_manage"),
        ready = data.optBoolean("ready"),
    )
}
