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
    /** Support conversations, each with its branch and messages, newest first. */
    val supportConversations = mutableListOf<JSONObject>()
    /** Notification settings by branch id; a branch without its own uses the seed's defaults. */
    val notificationSettings = mutableMapOf<String, JSONObject>()
    /** QR-table events (order, call_staff, request_checkout) by branch, as the table-order pages record them. */
    val qrEvents = mutableListOf<JSONObject>()
    /** UI language by employee id; "th" until one is saved. */
    val employeeLanguages = mutableMapOf<String, String>()
    /** Package requests of the store, newest first; the stand-in never settles them, so the store stays unpaid. */
    val subscriptionRequests = mutableListOf<JSONObject>()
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
        "GET /api/pos/store-settings" to { call ->
            branchScoped(call)
            JSONObject().put("store", storeProfile())
        },
        "POST /api/pos/store-settings" to { call ->
            if (branchScoped(call).getString("role") != "owner") throw ApiError(403, "owner_required")
            val name = call.body.optString("display_name").trim()
            val logo = call.body.optString("logo_url")
            if (name.isEmpty() || name.length > 120) throw ApiError(422, "display_name_invalid")
            if (logo.isNotEmpty() && !logo.startsWith("data:image/") && !logo.startsWith("https://")) throw ApiError(422, "logo_invalid")
            store.getJSONObject("store_profile").put("display_name", name).put("logo_url", logo)
                .put("company_address", call.body.optString("company_address").take(500)).put("contact_phone", call.body.optString("contact_phone").take(40))
            JSONObject().put("store", storeProfile())
        },
        "GET /api/pos/notification-settings" to { call ->
            JSONObject().put("notification_settings", branchNotificationSettings(branchScoped(call).getString("branch_id")))
        },
        "POST /api/pos/notification-settings" to { call ->
            val session = branchScoped(call)
            if (!privileged(session)) throw ApiError(403, "permission_denied")
            val volume = call.body.optDouble("table_qr_sound_volume", 0.8)
            if (volume.isNaN() || volume < 0 || volume > 1) throw ApiError(422, "volume_invalid")
            notificationSettings[session.getString("branch_id")] = JSONObject().put("table_qr_popup_enabled", call.body.optBoolean("table_qr_popup_enabled", true))
                .put("table_qr_sound_enabled", call.body.optBoolean("table_qr_sound_enabled", true)).put("table_qr_sound_volume", volume)
            JSONObject().put("notification_settings", branchNotificationSettings(session.getString("branch_id")))
        },
        "GET /api/pos/news" to { call ->
            branchScoped(call)
            val items = rows("news").sortedByDescending { it.getString("published_at") }.mapIndexed { index, item ->
                JSONObject(item.toString()).put("is_latest", index == 0).put("is_read", false)
            }
            JSONObject().put("items", JSONArray(items)).put("unread_count", items.size)
        },
        "GET /api/pos/qr-activity" to { call ->
            val branchId = branchScoped(call).getString("branch_id")
            val since = runCatching { java.time.Instant.parse(call.query["since"]) }.getOrNull() ?: throw ApiError(422, "since_invalid")
            val now = java.time.Instant.now().toString()
            val events = qrEvents.filter { it.getString("branch_id") == branchId && java.time.Instant.parse(it.getString("created_at")).isAfter(since) }
            JSONObject().put("events", JSONArray(events)).put("cursor", now).put("server_time", now)
        },
        "GET /api/pos/support/conversations" to { call ->
            val branchId = branchScoped(call).getString("branch_id")
            val heads = supportConversations.filter { it.getString("branch_id") == branchId }.map { conversation ->
                val latest = conversation.getJSONArray("messages").let { if (it.length() == 0) null else it.getJSONObject(it.length() - 1) }
                JSONObject().put("id", conversation.getString("id")).put("subject", conversation.getString("subject"))
                    .put("contact_name", conversation.getString("contact_name")).put("status", conversation.getString("status"))
                    .put("assigned_user_name", conversation.opt("assigned_user_name") ?: JSONObject.NULL)
                    .put("latest_message_at", latest?.getString("created_at") ?: JSONObject.NULL)
                    .put("latest_message_preview", latest?.getString("body")?.take(80) ?: JSONObject.NULL)
                    .put("latest_sender_type", latest?.getString("sender_type") ?: JSONObject.NULL).put("unread_store_count", 0)
            }
            JSONObject().put("conversations", JSONArray(heads))
        },
        "GET /api/pos/support/conversation" to { call ->
            JSONObject().put("conversation", supportConversation(call, call.query["id"].orEmpty()))
        },
        "POST /api/pos/support/conversations" to { call ->
            val session = branchScoped(call)
            val subject = call.body.optString("subject").trim()
            val contact = call.body.optString("contact_name").trim()
            if (subject.length !in 2..180 || contact.length !in 2..120) throw ApiError(422, "conversation_invalid")
            if (supportConversations.any { it.getString("branch_id") == session.getString("branch_id") && it.getString("status") != "closed" }) throw ApiError(409, "open_conversation_exists")
            val conversation = JSONObject().put("id", UUID.randomUUID().toString()).put("branch_id", session.getString("branch_id")).put("subject", subject)
                .put("contact_name", contact).put("status", "waiting_it").put("assigned_user_name", JSONObject.NULL).put("messages", JSONArray())
            supportConversations.add(0, conversation)
            JSONObject().put("id", conversation.getString("id"))
        },
        "POST /api/pos/support/messages" to { call ->
            val session = branchScoped(call)
            val conversation = supportConversation(call, call.body.optString("conversation_id"))
            val body = call.body.optString("body").trim()
            if (conversation.getString("status") == "closed") throw ApiError(409, "conversation_closed")
            if (body.isEmpty() || body.length > 4000) throw ApiError(422, "message_invalid")
            val message = JSONObject().put("id", UUID.randomUUID().toString()).put("sender_type", "store").put("sender_name", session.getString("cashier_name"))
                .put("sender_role", "cashier").put("body", body).put("created_at", java.time.Instant.now().toString())
            conversation.getJSONArray("messages").put(message)
            conversation.put("status", "waiting_it")
            JSONObject().put("id", message.getString("id"))
        },
        "POST /api/pos/support/close" to { call ->
            supportConversation(call, call.body.optString("conversation_id")).put("status", "closed")
            JSONObject().put("closed", true)
        },
        "GET /api/pos/employee-language" to { call ->
            JSONObject().put("language", employeeLanguages[branchScoped(call).getString("employee_id")] ?: "th")
        },
        "POST /api/pos/employee-language" to { call ->
            val session = branchScoped(call)
            val code = call.body.optString("language")
            if (code !in setOf("th", "en", "lo")) throw ApiError(422, "language_invalid")
            employeeLanguages[session.getString("employee_id")] = code
            JSONObject().put("language", code)
        },
        "GET /api/pos/subscription" to { call ->
            if (!privileged(branchScoped(call))) throw ApiError(403, "forbidden")
            subscriptionOverview()
        },
        "POST /api/pos/subscription/requests" to { call ->
            if (branchScoped(call).getString("role") != "owner") throw ApiError(403, "owner_required")
            val key = call.body.optString("request_key")
            val kind = call.body.optString("request_kind")
            if (key.isBlank() || kind !in setOf("renewal_intent", "custom_quote_request", "payment_notice")) throw ApiError(422, "request_invalid")
            val open = subscriptionRequests.firstOrNull { it.getString("status") in setOf("pending", "under_review") }
            val earlier = subscriptionRequests.firstOrNull { it.getString("request_key") == key || it.getString("id") == key }
            val result = if (earlier != null && (kind != "payment_notice" || earlier.getBoolean("has_evidence"))) {
                earlier.put("already_submitted", true)
            } else {
                val slipGiven = call.body.optString("slip").isNotBlank()
                if (kind == "payment_notice" && !slipGiven) throw ApiError(422, "slip_required")
                if (earlier != null) {
                    // Evidence for a request already open: it goes to IT for review.
                    earlier.put("has_evidence", true).put("status", "under_review").put("already_submitted", false)
                } else {
                    if (open != null) throw ApiError(409, "open_request_exists")
                    val plan = rows("subscription_packages").firstOrNull { it.getString("id") == call.body.optString("package_id") } ?: throw ApiError(422, "package_unavailable")
                    if (plan.optBoolean("contact_sales") && kind == "renewal_intent") throw ApiError(422, "custom_requires_it_agreement")
                    val interval = call.body.optString("billing_interval", "monthly")
                    if (interval !in setOf("monthly", "yearly")) throw ApiError(422, "billing_interval_invalid")
                    val price = plan.opt(if (interval == "yearly") "yearly_price" else "monthly_price")?.takeIf { it != JSONObject.NULL } ?: throw ApiError(422, "package_unavailable")
                    JSONObject().put("id", UUID.randomUUID().toString()).put("request_key", key).put("kind", kind).put("package_id", plan.getString("id"))
                        .put("package_name", plan.getString("name")).put("billing_interval", interval).put("expected_amount", price).put("amount", JSONObject.NULL)
                        .put("has_evidence", kind == "payment_notice").put("status", if (kind == "payment_notice") "under_review" else "pending")
                        .put("submitted_at", java.time.Instant.now().toString()).put("already_submitted", false)
                        .also { subscriptionRequests.add(0, it) }
                }
            }
            JSONObject().put("request", JSONObject().put("id", result.getString("id")).put("status", result.getString("status"))
                .put("already_submitted", result.getBoolean("already_submitted")).put("provisional_access_granted", false))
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

    /** The session, refused when the branch the call names (query or body) is not the session's. */
    private fun branchScoped(call: Call): JSONObject {
        val session = session(call)!!
        if ((call.query["branch_id"] ?: call.body.optString("branch_id")) != session.getString("branch_id")) throw ApiError(403, "branch_scope_mismatch")
        return session
    }

    private fun storeProfile(): JSONObject = JSONObject(store.getJSONObject("store_profile").toString())
        .put("id", store.getString("tenant_id")).put("code", store.getString("code"))

    private fun branchNotificationSettings(branchId: String): JSONObject =
        notificationSettings[branchId] ?: JSONObject(store.getJSONObject("notification_settings").toString())

    private fun supportConversation(call: Call, id: String): JSONObject {
        val session = branchScoped(call)
        return supportConversations.firstOrNull { it.getString("id") == id && it.getString("branch_id") == session.getString("branch_id") }
            ?: throw ApiError(404, "conversation_not_found")
    }

    /** The store's package as the billing page shows it: the current cycle stays unpaid, with no receipts. */
    private fun subscriptionOverview(): JSONObject {
        val subscription = store.getJSONObject("subscription")
        val plans = rows("subscription_packages")
        val current = plans.firstOrNull { it.getString("name") == subscription.getString("package_name") }
        val price = current?.opt("monthly_price")?.takeIf { it != JSONObject.NULL }?.toString()?.toDouble() ?: 0.0
        val expiresAt = subscription.optString("expires_at")
        val open = subscriptionRequests.firstOrNull { it.getString("status") in setOf("pending", "under_review") }
        val due = JSONObject().put("status", "unpaid").put("payable_now", true).put("self_service_payment_allowed", true).put("support_required", false)
            .put("due_at", expiresAt).put("amount_due", price).put("amount_paid", 0).put("outstanding", price).put("currency", "THB")
            .put("billing_interval", "monthly").put("package_name", subscription.getString("package_name"))
            .put("open_request_status", open?.getString("status") ?: JSONObject.NULL).put("open_request_id", open?.getString("id") ?: JSONObject.NULL)
            .put("access_locked", subscription.optBoolean("locked"))
        return JSONObject().put("store_code", store.getString("code")).put("store_name", store.getString("name"))
            .put("package_id", current?.getString("id") ?: JSONObject.NULL).put("package_code", current?.getString("code") ?: JSONObject.NULL)
            .put("package_name", subscription.getString("package_name")).put("contract_status", if (subscription.optBoolean("locked")) "locked" else "active")
            .put("billing_interval", "monthly").put("expires_at", expiresAt)
            .put("days_remaining", java.time.Duration.between(java.time.Instant.now(), java.time.Instant.parse(expiresAt)).toDays().coerceAtLeast(0))
            .put("amount_per_cycle", price).put("currency", "THB").put("internal_demo", false)
            .put("packages", JSONArray(plans)).put("requests", JSONArray(subscriptionRequests)).put("due", due)
            .put("issuer", store.getJSONObject("subscription_issuer")).put("receipts", JSONArray()).put("it_connected", true)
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
