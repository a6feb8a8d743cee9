/*
 * Stand-in for the POS Web API, the one server the app talks to. The real server can't be had
 * here, so this small HTTPS server (JDK com.sun.net.httpserver, org.json) serves exactly the
 * endpoints that WebPosClient calls, with the {data, error:{code}} envelope, in-memory state
 * seeded from seed.json beside it, and sessions that are cookies it issued. It listens on
 * 127.0.0.1:443 and is reached as https://pos.example through stubs/hosts; its self-signed
 * certificate is made with keytool at start and trusted through javax.net.ssl.trustStore.
 */
package stubs.posweb

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class ApiError(val status: Int, val code: String) : Exception(code)

class PosWebServer(seed: File = File("stubs/pos-web/seed.json")) {
    val store: JSONObject = JSONObject(seed.readText()).getJSONObject("store")
    private val entries = mutableMapOf<String, Entry>()
    private val sessions = mutableMapOf<String, JSONObject>()
    /** Push registrations by installation id. */
    val pushInstallations = mutableMapOf<String, JSONObject>()
    /** Print agents' keys, each for the device that enrolled it. */
    private val printAgents = mutableMapOf<String, String>()
    /** Print jobs, queued, claimed, printed or failed. */
    val printJobs = mutableListOf<JSONObject>()
    /** Device-management commands by device, pending until the device acknowledges them. */
    val deviceCommands = mutableListOf<JSONObject>()
    /** Transfer accounts of the payment settings; the seed's payment account starts as the one for every branch. */
    val paymentAccounts = mutableListOf(JSONObject(store.getJSONObject("payment_account").toString()).put("id", UUID.randomUUID().toString())
        .put("branch_id", store.getJSONArray("branches").getJSONObject(0).getString("id")).put("qr_image_url", "").put("qr_mode", "promptpay_link")
        .put("applies_to_all_branches", true).put("active", true))
    private var server: HttpsServer? = null

    /** A sign-in under way: the store, then branch, employee and PIN as they are given. */
    private class Entry(var branchId: String? = null, var employee: JSONObject? = null, var pinChecked: Boolean = false)

    private class Call(val exchange: HttpExchange) {
        val body: JSONObject = exchange.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        // The client's cookie manager sends RFC 2965 cookies: $Version="1", name="value";$Path="/".
        val cookies: Map<String, String> = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";", ",") }
            .filter { "=" in it && !it.trim().startsWith("$") }
            .associate { it.substringBefore("=").trim() to it.substringAfter("=").trim().removeSurrounding("\"") }

        fun setCookie(name: String, value: String, maxAge: Int) =
            exchange.responseHeaders.add("Set-Cookie", "$name=$value; Path=/; Secure; HttpOnly; Max-Age=$maxAge")
    }

    private val routes: Map<String, (Call) -> JSONObject> = mapOf(
        "GET /api/pos/session" to { call -> JSONObject().put("session", session(call, required = false) ?: JSONObject.NULL) },
        "POST /api/pos/logout" to { call ->
            val revoked = session(call, required = false)?.let { endSession(call, it) } != null
            JSONObject().put("revoked", revoked)
        },
        "POST /api/pos/store-lookup" to { call ->
            if (!call.body.optString("store_code").trim().equals(store.getString("code"), ignoreCase = true)) throw ApiError(404, "store_not_found")
            JSONObject().put("store", startEntry(call))
        },
        "POST /api/pos/entry-branch" to { call ->
            val entry = entry(call)
            entry.branchId = branch(call.body.optString("branch_id")).getString("id")
            entry.employee = null; entry.pinChecked = false
            JSONObject().put("branch_id", entry.branchId)
        },
        "POST /api/pos/entry-employee" to { call ->
            val entry = entry(call)
            if (entry.branchId == null) throw ApiError(409, "branch_required")
            val employee = rows("employees").firstOrNull { it.getString("code").equals(call.body.optString("employee_code").trim(), ignoreCase = true) }
                ?: throw ApiError(404, "employee_not_found")
            entry.employee = employee; entry.pinChecked = false
            JSONObject().put("employee", JSONObject().put("id", employee.getString("id")).put("name", employee.getString("name")).put("code", employee.getString("code")))
        },
        "POST /api/pos/entry-pin" to { call ->
            val entry = entry(call)
            val employee = entry.employee ?: throw ApiError(409, "employee_required")
            if (call.body.optString("pin") != employee.getString("pin")) throw ApiError(401, "pin_rejected")
            entry.pinChecked = true
            JSONObject().put("employee_id", employee.getString("id"))
        },
        "GET /api/pos/entry-devices" to { call -> entryDevices(checkedEntry(call)) },
        "POST /api/pos/claim-device" to { call -> claimDevice(call) },
        "GET /api/pos/entitlements" to { call ->
            val session = session(call)!!
            if (call.query["branch_id"] != session.getString("branch_id")) throw ApiError(403, "branch_scope_mismatch")
            val plan = store.getJSONObject("entitlements")
            JSONObject().put("entitlements", JSONObject(plan.toString()).put("tenant_id", store.getString("tenant_id")).put("branch_id", session.getString("branch_id")))
        },
        "POST /api/pos/native-push/register" to { call ->
            val session = session(call)!!
            pushInstallations[call.body.getString("installation_id")] = JSONObject(call.body.toString()).put("employee_id", session.getString("employee_id"))
            JSONObject().put("registered", true)
        },
        "POST /api/pos/native-push/unregister" to { call ->
            session(call)
            JSONObject().put("unregistered", pushInstallations.remove(call.body.optString("installation_id")) != null)
        },
        "GET /api/pos/android-developer-policy" to { call ->
            session(call)
            JSONObject().put("enabled", store.optBoolean("android_developer_policy"))
        },
        "POST /api/pos/native-print/bootstrap" to { call ->
            val key = "cpi_pa_" + UUID.randomUUID().toString().replace("-", "")
            printAgents[key] = session(call)!!.getString("device_id")
            JSONObject().put("agent_key", key)
        },
        "POST /api/pos/native-print/heartbeat" to { call -> JSONObject().put("device_id", agentDevice(call)) },
        "POST /api/pos/native-print/claim" to { call ->
            val deviceId = agentDevice(call)
            val claimed = printJobs.filter { it.getString("device_id") == deviceId && it.getString("status") == "queued" }
                .map { it.put("status", "claimed").put("agent_attempt_id", UUID.randomUUID().toString()) }
            JSONObject().put("jobs", JSONArray(claimed.map { JSONObject(it.toString()) }))
        },
        "POST /api/pos/native-print/ack" to { call ->
            claimedJob(call).put("status", "printed").put("bytes_sent", call.body.optInt("bytes_sent")).put("transport", call.body.optString("transport"))
            JSONObject().put("acked", true)
        },
        "POST /api/pos/native-print/fail" to { call ->
            claimedJob(call).put("status", if (call.body.optBoolean("retryable")) "queued" else "failed").put("error_code", call.body.optString("error_code"))
            JSONObject().put("recorded", true)
        },
        "POST /api/pos/native-print/test" to { call ->
            val session = session(call)!!
            val printer = rows("printers").firstOrNull { it.getString("device_id") == session.getString("device_id") } ?: throw ApiError(404, "printer_not_assigned")
            val text = "ทดสอบเครื่องพิมพ์\n${session.getString("store_name")}\n${session.getString("branch_name")} · ${session.getString("device_code")}"
            val job = JSONObject().put("id", UUID.randomUUID().toString()).put("device_id", session.getString("device_id")).put("status", "queued")
                .put("printer_role", "test").put("payload", JSONObject().put("text", text)).put("printer", printer)
            printJobs.add(job)
            JSONObject().put("job_id", job.getString("id"))
        },
        "POST /api/pos/device/heartbeat" to { call ->
            val deviceId = session(call)!!.getString("device_id")
            val pending = deviceCommands.filter { it.getString("device_id") == deviceId && it.optString("status", "pending") == "pending" }
                .map { JSONObject().put("id", it.getString("id")).put("command_type", it.getString("command_type")).put("issued_at", it.optString("issued_at")) }
            JSONObject().put("status", "healthy").put("summary", "${pending.size} pending").put("pending_actions", JSONArray(pending))
        },
        "POST /api/pos/device/commands/ack" to { call ->
            val deviceId = session(call)!!.getString("device_id")
            val results = rows("results", call.body)
            results.forEach { result ->
                deviceCommands.firstOrNull { it.getString("id") == result.optString("id") && it.getString("device_id") == deviceId }
                    ?.put("status", "acknowledged")?.put("result", result)
            }
            JSONObject().put("acknowledged", results.size)
        },
        "GET /api/pos/tax-settings" to { call ->
            usersBranchSession(call)
            JSONObject().put("tax_settings", store.getJSONObject("tax_settings"))
        },
        "POST /api/pos/tax-settings" to { call ->
            usersManager(call)
            val lines = rows("lines", call.body).map { line ->
                if (line.optString("label").isBlank() || line.optDouble("rate_pct", -1.0) !in 0.0..100.0 || line.optString("mode") !in setOf("add", "deduct")) {
                    throw ApiError(422, "tax_line_invalid")
                }
                JSONObject().put("id", line.optString("id").ifBlank { UUID.randomUUID().toString() }).put("label", line.getString("label").trim())
                    .put("rate_pct", line.getDouble("rate_pct")).put("mode", line.getString("mode")).put("active", line.optBoolean("active"))
            }
            val settings = JSONObject().put("enabled", call.body.optBoolean("enabled"))
                .put("calculation_base", store.getJSONObject("tax_settings").optString("calculation_base")).put("lines", JSONArray(lines))
            store.put("tax_settings", settings)
            JSONObject().put("tax_settings", settings)
        },
        "GET /api/pos/users" to { call ->
            val session = usersBranchSession(call)
            val branch = branch(session.getString("branch_id"))
            val manager = privileged(session)
            val items = branchUsers(session).map { user ->
                val owner = user.getString("role") == "owner"
                JSONObject().put("user_id", user.getString("id")).put("branch_id", branch.getString("id")).put("branch_name", branch.getString("name"))
                    .put("branch_code", branch.getString("code")).put("role", user.getString("role")).put("permission_role", user.optString("permission_role"))
                    .put("position_title", user.optString("position_title")).put("employee_code", user.getString("code")).put("full_name", user.getString("name"))
                    .put("email", user.optString("email")).put("active", user.optBoolean("active", true)).put("can_edit", manager && !owner)
                    .put("can_delete", manager && !owner && user.getString("id") != session.getString("employee_id")).put("protected_owner", owner)
                    .put("can_approve_cancel_bill", user.optBoolean("can_approve_cancel_bill")).put("scope_mode", user.optString("scope_mode", "all"))
                    .put("device_id", user.opt("device_id") ?: JSONObject.NULL)
            }
            val devices = rows("devices").filter { it.getString("branch_id") == branch.getString("id") }.map {
                JSONObject().put("id", it.getString("id")).put("branch_id", it.getString("branch_id")).put("device_code", it.getString("code"))
                    .put("device_name", it.getString("name")).put("counter_name", it.optString("counter_name"))
            }
            JSONObject().put("items", JSONArray(items)).put("devices", JSONArray(devices)).put("can_add", manager).put("can_delete", manager)
        },
        "POST /api/pos/users" to { call ->
            val session = usersManager(call)
            checkApprovalPin(call.body.optString("approval_pin"))
            val pin = call.body.optString("pin")
            if (!pin.matches(Regex("\\d{4,12}"))) throw ApiError(422, "pin_invalid")
            val user = JSONObject().put("id", UUID.randomUUID().toString()).put("branch_id", session.getString("branch_id"))
            posUserProfile(user, call.body)
            posUserScope(user, call.body, session)
            val canCancel = call.body.optBoolean("can_approve_cancel_bill") && user.getString("role") == "staff"
            user.put("pin", pin).put("active", true).put("can_approve_cancel_bill", canCancel).put("cancel_bill_pin", if (canCancel) pin else "")
            store.getJSONArray("employees").put(user)
            JSONObject().put("user_id", user.getString("id"))
        },
        "POST /api/pos/users/profile" to { call ->
            val user = editablePosUser(call)
            checkApprovalPin(call.body.optString("approval_pin"))
            posUserProfile(user, call.body)
            JSONObject().put("user_id", user.getString("id"))
        },
        "POST /api/pos/users/device-scope" to { call ->
            val user = editablePosUser(call)
            posUserScope(user, call.body, session(call)!!)
            JSONObject().put("user_id", user.getString("id"))
        },
        "POST /api/pos/users/active" to { call ->
            val user = editablePosUser(call)
            if (user.getString("id") == session(call)!!.getString("employee_id")) throw ApiError(409, "cannot_change_self")
            user.put("active", call.body.optBoolean("active"))
            JSONObject().put("user_id", user.getString("id"))
        },
        "POST /api/pos/users/pin" to { call ->
            val user = editablePosUser(call)
            checkApprovalPin(call.body.optString("approval_pin"))
            val pin = call.body.optString("pin")
            if (!pin.matches(Regex("\\d{4,12}"))) throw ApiError(422, "pin_invalid")
            user.put("pin", pin)
            JSONObject().put("user_id", user.getString("id"))
        },
        "POST /api/pos/users/cancel-bill-approval" to { call ->
            val user = editablePosUser(call)
            checkApprovalPin(call.body.optString("approval_pin"))
            val enabled = call.body.optBoolean("enabled")
            val pin = call.body.optString("pin")
            if (enabled && user.getString("role") != "staff") throw ApiError(422, "role_invalid")
            if (enabled && !pin.matches(Regex("\\d{4,12}"))) throw ApiError(422, "pin_invalid")
            user.put("can_approve_cancel_bill", enabled).put("cancel_bill_pin", if (enabled) pin else "")
            JSONObject().put("user_id", user.getString("id"))
        },
        "POST /api/pos/users/delete" to { call ->
            val user = editablePosUser(call)
            if (user.getString("id") == session(call)!!.getString("employee_id")) throw ApiError(409, "cannot_delete_self")
            val employees = store.getJSONArray("employees")
            employees.remove((0 until employees.length()).first { employees.getJSONObject(it).getString("id") == user.getString("id") })
            JSONObject().put("deleted", true)
        },
        "GET /api/pos/payment-settings" to { call ->
            val session = usersManager(call)
            val branches = rows("branches").map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("code", it.getString("code")).put("active", true) }
            JSONObject().put("accounts", JSONArray(paymentAccounts.map { JSONObject(it.toString()) })).put("branches", JSONArray(branches))
                .put("can_manage", session.getString("role") == "owner").put("ready", true)
        },
        "POST /api/pos/payment-settings/accounts" to { call ->
            paymentSettingsOwner(call)
            val source = call.body.optJSONObject("account") ?: JSONObject()
            val mode = source.optString("qr_mode")
            val promptPay = source.optString("promptpay_id").filter { it.isDigit() }
            val valid = source.optString("bank_name").isNotBlank() && source.optString("account_name").isNotBlank() &&
                rows("branches").any { it.getString("id") == source.optString("branch_id") } && when (mode) {
                    "promptpay_link" -> promptPay.length in 9..15
                    "qr_image" -> source.optString("qr_image_url").startsWith("data:image/")
                    else -> false
                }
            if (!valid) throw ApiError(422, "payment_account_invalid")
            val id = source.optString("id").ifBlank { UUID.randomUUID().toString() }
            val existing = paymentAccounts.indexOfFirst { it.getString("id") == id }
            if (source.optString("id").isNotBlank() && existing < 0) throw ApiError(404, "payment_account_not_found")
            val account = JSONObject().put("id", id).put("branch_id", source.getString("branch_id")).put("bank_name", source.getString("bank_name").trim())
                .put("account_name", source.getString("account_name").trim()).put("account_number", source.optString("account_number").trim())
                .put("promptpay_id", promptPay).put("qr_image_url", source.optString("qr_image_url")).put("qr_mode", mode)
                .put("applies_to_all_branches", source.optBoolean("applies_to_all_branches")).put("active", source.optBoolean("active"))
            val sameScope = { other: JSONObject ->
                other.getBoolean("applies_to_all_branches") == account.getBoolean("applies_to_all_branches") &&
                    (account.getBoolean("applies_to_all_branches") || other.getString("branch_id") == account.getString("branch_id"))
            }
            if (account.getBoolean("active") && paymentAccounts.any { it.getString("id") != id && it.getBoolean("active") && sameScope(it) }) {
                throw ApiError(409, "payment_account_active_duplicate")
            }
            if (existing >= 0) paymentAccounts[existing] = account else paymentAccounts.add(account)
            JSONObject().put("account", account)
        },
        "POST /api/pos/payment-settings/accounts/delete" to { call ->
            paymentSettingsOwner(call)
            checkApprovalPin(call.body.optString("pin"))
            if (!paymentAccounts.removeIf { it.getString("id") == call.body.optString("id") }) throw ApiError(404, "payment_account_not_found")
            JSONObject().put("deleted", true)
        },
        "POST /api/pos/switch-branch" to { call ->
            endSession(call, session(call)!!)
            JSONObject().put("store", startEntry(call))
        },
    )

    fun start(port: Int = 443): PosWebServer {
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        https.createContext("/") { exchange -> exchange.use { respond(it) } }
        https.start()
        server = https
        return this
    }

    fun stop() = server?.stop(0)

    private fun respond(exchange: HttpExchange) {
        val (status, payload) = try {
            val route = routes["${exchange.requestMethod} ${exchange.requestURI.path}"] ?: throw ApiError(404, "not_found")
            val data = synchronized(this) { route(Call(exchange)) }
            200 to JSONObject().put("data", data).put("error", JSONObject.NULL)
        } catch (error: ApiError) {
            error.status to JSONObject().put("data", JSONObject.NULL).put("error", JSONObject().put("code", error.code))
        }
        val bytes = payload.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun rows(key: String, source: JSONObject = store): List<JSONObject> =
        source.optJSONArray(key)?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()

    private fun branch(id: String): JSONObject = rows("branches").firstOrNull { it.getString("id") == id } ?: throw ApiError(404, "branch_not_found")

    private fun startEntry(call: Call): JSONObject {
        val id = UUID.randomUUID().toString()
        entries[id] = Entry()
        call.setCookie("pos_entry_id", id, 1800)
        val branches = JSONArray(rows("branches").map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("code", it.getString("code")) })
        return JSONObject().put("tenant_id", store.getString("tenant_id")).put("name", store.getString("name")).put("branches", branches)
    }

    private fun entry(call: Call): Entry = entries[call.cookies["pos_entry_id"]] ?: throw ApiError(401, "entry_required")

    private fun checkedEntry(call: Call): Entry = entry(call).also { if (!it.pinChecked) throw ApiError(401, "pin_required") }

    private fun privileged(employee: JSONObject) = employee.getString("role") in setOf("owner", "manager")

    private fun entryDevices(entry: Entry): JSONObject {
        val branch = branch(entry.branchId!!)
        val employee = entry.employee!!
        val devices = rows("devices").filter { it.getString("branch_id") == branch.getString("id") }.map { device ->
            val holder = sessions.values.firstOrNull { it.getString("device_id") == device.getString("id") }
            JSONObject().put("id", device.getString("id")).put("code", device.getString("code")).put("name", device.getString("name"))
                .put("counter_name", device.getString("counter_name")).put("status", if (holder == null) "available" else "in_use")
                .put("current_user_name", holder?.getString("cashier_name") ?: JSONObject.NULL)
        }
        val subscription = store.getJSONObject("subscription")
        val locked = subscription.optBoolean("locked")
        val denial = if (!locked) JSONObject.NULL else JSONObject().put("code", "subscription_expired").put("kind", "subscription")
            .put("title", "แพ็กเกจหมดอายุ").put("message", "กรุณาชำระค่าแพ็กเกจเพื่อใช้งานต่อ").put("expires_at", subscription.optString("expires_at"))
        return JSONObject().put("branch_id", branch.getString("id")).put("branch_name", branch.getString("name"))
            .put("employee_name", employee.getString("name")).put("can_override_in_use", privileged(employee))
            .put("devices", JSONArray(devices)).put("entry_allowed", !locked).put("entry_denial", denial)
    }

    private fun claimDevice(call: Call): JSONObject {
        val entry = checkedEntry(call)
        if (store.getJSONObject("subscription").optBoolean("locked")) throw ApiError(402, "subscription_locked")
        val employee = entry.employee!!
        val device = rows("devices").firstOrNull { it.getString("id") == call.body.optString("device_id") && it.getString("branch_id") == entry.branchId }
            ?: throw ApiError(404, "device_not_found")
        val holder = sessions.entries.firstOrNull { it.value.getString("device_id") == device.getString("id") }
        if (holder != null) {
            if (!call.body.optBoolean("override_in_use")) throw ApiError(409, "device_in_use")
            if (!privileged(employee)) throw ApiError(403, "permission_denied")
            sessions.remove(holder.key)
        }
        val branch = branch(entry.branchId!!)
        val id = UUID.randomUUID().toString()
        val session = JSONObject().put("id", id).put("tenant_id", store.getString("tenant_id")).put("branch_id", branch.getString("id"))
            .put("branch_name", branch.getString("name")).put("store_name", store.getString("name"))
            .put("cashier_name", employee.getString("name")).put("employee_id", employee.getString("id"))
            .put("device_id", device.getString("id")).put("device_code", device.getString("code"))
            .put("shift_id", rows("shifts").firstOrNull { it.getString("device_id") == device.getString("id") }?.getString("id") ?: JSONObject.NULL)
            .put("can_open_shift", true).put("can_sell", true).put("can_manage_tables", privileged(employee))
            .put("can_close_shift", privileged(employee)).put("role", employee.getString("role"))
        sessions[id] = session
        entries.remove(call.cookies["pos_entry_id"])
        call.setCookie("pos_entry_id", "", 0)
        call.setCookie("pos_session_id", id, 43_200)
        return JSONObject().put("session", session)
    }

    private fun session(call: Call, required: Boolean = true): JSONObject? =
        sessions[call.cookies["pos_session_id"]] ?: if (required) throw ApiError(401, "session_required") else null

    /** The signed-in session, which must be of the branch the call names. */
    private fun usersBranchSession(call: Call): JSONObject {
        val session = session(call)!!
        if ((call.query["branch_id"] ?: call.body.optString("branch_id")) != session.getString("branch_id")) throw ApiError(403, "branch_scope_mismatch")
        return session
    }

    private fun usersManager(call: Call): JSONObject = usersBranchSession(call).also { if (!privileged(it)) throw ApiError(403, "permission_denied") }

    private fun paymentSettingsOwner(call: Call): JSONObject =
        usersBranchSession(call).also { if (it.getString("role") != "owner") throw ApiError(403, "permission_denied") }

    /** An approval PIN must be the real PIN of an active owner or manager. */
    private fun checkApprovalPin(pin: String) {
        if (pin.isBlank() || rows("employees").none { privileged(it) && it.optBoolean("active", true) && it.getString("pin") == pin }) throw ApiError(403, "pin_rejected")
    }

    /** Employees of the session's branch; seed employees without a branch belong to every branch. */
    private fun branchUsers(session: JSONObject): List<JSONObject> =
        rows("employees").filter { it.optString("branch_id").let { branchId -> branchId.isBlank() || branchId == session.getString("branch_id") } }

    private fun editablePosUser(call: Call): JSONObject {
        val session = usersManager(call)
        val user = branchUsers(session).firstOrNull { it.getString("id") == call.body.optString("user_id") } ?: throw ApiError(404, "user_not_found")
        if (user.getString("role") == "owner") throw ApiError(403, "protected_owner")
        return user
    }

    /** Checks the profile fields first, then writes them all. */
    private fun posUserProfile(user: JSONObject, body: JSONObject) {
        val name = body.optString("full_name").trim()
        val code = body.optString("employee_code").trim()
        val role = body.optString("role")
        if (name.isBlank() || code.isBlank()) throw ApiError(422, "user_invalid")
        if (role !in setOf("manager", "staff")) throw ApiError(422, "role_invalid")
        if (rows("employees").any { it.getString("id") != user.getString("id") && it.getString("code").equals(code, ignoreCase = true) }) {
            throw ApiError(409, "employee_code_taken")
        }
        user.put("name", name).put("code", code).put("role", role).put("email", body.optString("email").trim())
            .put("position_title", body.optString("position_title").trim()).put("permission_role", body.optString("permission_role").trim())
    }

    private fun posUserScope(user: JSONObject, body: JSONObject, session: JSONObject) {
        when (body.optString("scope_mode")) {
            "all" -> user.put("scope_mode", "all").put("device_id", JSONObject.NULL)
            "device" -> {
                val device = rows("devices").firstOrNull { it.getString("id") == body.optString("device_id") && it.getString("branch_id") == session.getString("branch_id") }
                    ?: throw ApiError(422, "device_not_found")
                user.put("scope_mode", "device").put("device_id", device.getString("id"))
            }
            else -> throw ApiError(422, "scope_mode_invalid")
        }
    }

    private fun agentDevice(call: Call): String =
        printAgents[call.exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")] ?: throw ApiError(401, "agent_key_rejected")

    private fun claimedJob(call: Call): JSONObject {
        val deviceId = agentDevice(call)
        return printJobs.firstOrNull { it.getString("id") == call.body.optString("job_id") && it.getString("device_id") == deviceId }
            ?.takeIf { it.optString("agent_attempt_id") == call.body.optString("attempt_id") && it.getString("status") == "claimed" }
            ?: throw ApiError(409, "print_attempt_not_current")
    }

    private fun endSession(call: Call, session: JSONObject): JSONObject {
        sessions.remove(session.getString("id"))
        call.setCookie("pos_session_id", "", 0)
        return session
    }

    /** The certificate for pos.example, made once with keytool beside the trust store the JVM is given. */
    private fun sslContext(): SSLContext {
        val trust = File(System.getProperty("javax.net.ssl.trustStore") ?: "target/pos-web/trust.p12")
        val keys = File(trust.parentFile, "server.p12")
        if (!keys.exists() || !trust.exists()) {
            trust.parentFile.mkdirs()
            keys.delete(); trust.delete()
            val cert = File(trust.parentFile, "server.cer")
            keytool("-genkeypair", "-alias", "pos", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=pos.example",
                "-ext", "SAN=dns:pos.example", "-keystore", keys.path, "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
            keytool("-exportcert", "-alias", "pos", "-keystore", keys.path, "-storepass", "changeit", "-file", cert.path)
            keytool("-importcert", "-noprompt", "-alias", "pos", "-file", cert.path, "-keystore", trust.path, "-storetype", "PKCS12", "-storepass", "changeit")
        }
        val keyStore = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "changeit".toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "changeit".toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    private fun keytool(vararg args: String) {
        val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, *args).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { "keytool failed: $output" }
    }
}
