/*
 * Stand-in for the POS Web API, the one server the app talks to. The real server can't be had
 * here, so this small HTTPS server (JDK com.sun.net.httpserver, org.json) serves exactly the
 * endpoints that WebPosClient calls, with the {data, error:{code}} envelope, in-memory state
 * seeded from seed.json beside it, and sessions that are cookies it issued; beside them, the APK
 * of the app's stable release, once an admin call has published one. It listens on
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
import java.security.MessageDigest
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers every API call from JSON held in memory: respond picks the store a call is for by its
 * cookie or looked-up code, finds the route by method and path, or by the path with its last
 * segment taken as {id}, and runs it while holding this server's lock. A route returns the data
 * object or throws ApiError, whose status is sent with an envelope holding its code. Sign-in moves
 * along a pos_entry_id cookie through store lookup, branch, employee and PIN until claim-device
 * trades it for a pos_session_id cookie, which later routes look up and often check against the
 * branch the call names. Routes change the seed's JSON objects in place, so what one call writes
 * is what the next one reads. The admin calls below the routes change the same state from outside,
 * locking this server as respond does.
 */
class ApiError(val status: Int, val code: String) : Exception(code)

class PosWebServer private constructor(seed: JSONObject) {
    constructor(seed: File = File("stubs/pos-web/seed.json")) : this(JSONObject(seed.readText()))

    val store: JSONObject = seed.getJSONObject("store")
    /**
     * The seed's other stores (ZEN002, whose package has lapsed), each served from its own state: a
     * call goes to the store whose sign-in or session cookie it carries, or whose code it looks up.
     */
    val otherStores: List<PosWebServer> = seed.optJSONArray("other_stores")
        ?.let { stores -> List(stores.length()) { PosWebServer(JSONObject().put("store", stores.getJSONObject(it))) } }.orEmpty()
    private val entries = mutableMapOf<String, Entry>()
    private val sessions = mutableMapOf<String, JSONObject>()
    /** Push registrations by installation id. */
    val pushInstallations = mutableMapOf<String, JSONObject>()
    /** Print agents' keys, each for the device that enrolled it. */
    val printAgents = mutableMapOf<String, String>()
    /** Print jobs, queued, claimed, printed or failed. */
    val printJobs = mutableListOf<JSONObject>()
    /** Device-management commands by device, pending until the device acknowledges them. */
    val deviceCommands = mutableListOf<JSONObject>()
    /** Approvals to clear an unsent takeaway cart: the draft, the session that asked and the approver. */
    val draftCancellations = mutableListOf<JSONObject>()
    /** Approvals to cancel a table's unpaid bill by token: the table session, the session that asked and the approver. */
    private val diningCancelApprovals = mutableMapOf<String, JSONObject>()
    /** When each device's cash drawer was last kicked open. */
    private val drawerOpenedAt = mutableMapOf<String, java.time.Instant>()
    /** Bill-delete approvals by token, each for one order and the session that asked; spent by the delete. */
    private val deleteApprovals = mutableMapOf<String, JSONObject>()
    /** Stop-sale approvals by token: the product and branch an approver's PIN was given for. */
    private val catalogApprovals = mutableMapOf<String, JSONObject>()
    /** Uploaded product photos by product id: sizes and the asset's URLs. */
    val productMedia = mutableMapOf<String, JSONObject>()
    /** Ingredient receipts, as recorded. */
    val ingredientReceipts = mutableListOf<JSONObject>()
    /** Closed shifts, the seeded ones first; an open shift of the store's "shifts" moves here when it closes. */
    val closedShifts: MutableList<JSONObject> = rows("shift_history").toMutableList()
    /** Members of the store, seeded and then added or edited. */
    val members = mutableListOf<JSONObject>().apply { addAll(rows("members")) }
    /** Taxpayer profiles of the store. */
    val taxProfiles = mutableListOf<JSONObject>().apply { addAll(rows("tax_profiles")) }
    /** Tax invoices issued, each for one bill and one profile. */
    val taxInvoices = mutableListOf<JSONObject>()
    /** Table QR policies by table id; a table without one has the store's table_qr_policy. */
    val tableQrPolicies = mutableMapOf<String, JSONObject>()
    /** Order and kitchen alert flags by branch id, as last saved; the store's order_kitchen_policy before that. */
    val orderKitchenPolicies = mutableMapOf<String, JSONObject>()
    /** Support conversations, each with its branch and messages, newest first. */
    val supportConversations = mutableListOf<JSONObject>()
    /** Notification settings by branch id; a branch without its own uses the seed's defaults. */
    val notificationSettings = mutableMapOf<String, JSONObject>()
    /** News items from the store's head office, seeded and then added through [addNews]. */
    val news = mutableListOf<JSONObject>().apply { addAll(rows("news")) }
    /** News ids each employee has read, by employee id. */
    private val newsReads = mutableMapOf<String, MutableSet<String>>()
    /** The news images that news items link to, in the news folder beside seed.json. */
    private val newsImages = File("stubs/pos-web/news")
    /** Table-order QRs issued: the link, its table session and when it expires. */
    val tableOrderQrs = mutableListOf<JSONObject>()
    /** QR-table events (order, call_staff, request_checkout) by branch, as the table-order pages record them. */
    val qrEvents = mutableListOf<JSONObject>()
    /** UI language by employee id; "th" until one is saved. */
    val employeeLanguages = mutableMapOf<String, String>()
    /** Package requests of the store, newest first; only the admin call approveSubscriptionRequest settles one. */
    val subscriptionRequests = mutableListOf<JSONObject>()
    /** The app's stable release as an admin call published it (version_code, version_name, apk_url, sha256); none at start. */
    var stableRelease: JSONObject? = null
        private set
    /** The published release's APK, served at its apk_url. */
    private var stableApk = ByteArray(0)
    /** Transfer accounts of the payment settings; the seed's payment account starts as the one for every branch. */
    val paymentAccounts = mutableListOf(JSONObject(store.getJSONObject("payment_account").toString()).put("id", UUID.randomUUID().toString())
        .put("branch_id", store.getJSONArray("branches").getJSONObject(0).getString("id")).put("qr_image_url", "").put("qr_mode", "promptpay_link")
        .put("applies_to_all_branches", true).put("active", true))
    private var server: HttpsServer? = null

    /** A sign-in under way: the store, then branch, employee and PIN as they are given. */
    private class Entry(var branchId: String? = null, var employee: JSONObject? = null, var pinChecked: Boolean = false, var checkoutToken: String? = null)

    private class Call(val exchange: HttpExchange) {
        private val raw: ByteArray = exchange.requestBody.readBytes()
        /** A multipart form's parts by name, each with its file name (null for a text field) and bytes; null for other bodies. */
        val parts: Map<String, Pair<String?, ByteArray>>? = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
            .takeIf { it.startsWith("multipart/form-data") }?.substringAfter("boundary=")?.let { boundary ->
                // ISO-8859-1 keeps one char per byte, so binary file parts pass through unharmed.
                String(raw, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
                    val head = part.substringBefore("\r\n\r\n", "")
                    val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
                    val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                    name to (file to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
                }.toMap()
            }
        /** The JSON body; for a multipart form its text fields, and each file part's file name under the part's name. */
        val body: JSONObject = parts?.let { JSONObject(it.mapValues { (_, part) -> part.first ?: String(part.second, Charsets.UTF_8) }) }
            ?: raw.toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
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
        // While entry is denied for the package: its price and the company's account, and a token the slip is sent with.
        "GET /api/pos/entry-subscription/checkout" to { call ->
            val entry = checkedEntry(call)
            val subscription = store.getJSONObject("subscription")
            val plan = currentPlan()?.takeIf { !it.isNull("monthly_price") } ?: throw ApiError(409, "subscription_support_required")
            val open = subscriptionRequests.firstOrNull { it.getString("status") in setOf("pending", "under_review") }
            val locked = subscription.optBoolean("locked")
            val token = if (locked) entry.checkoutToken ?: UUID.randomUUID().toString().also { entry.checkoutToken = it } else null
            JSONObject().put("checkout", JSONObject().put("token", token ?: JSONObject.NULL).put("package_id", plan.getString("id"))
                .put("package_name", plan.getString("name")).put("amount", plan.get("monthly_price")).put("currency", "THB").put("billing_interval", "monthly")
                .put("issuer", store.getJSONObject("subscription_issuer")).put("pending_review_status", open?.getString("status") ?: JSONObject.NULL)
                .put("pending_review_has_evidence", open?.optBoolean("has_evidence") == true).put("can_attach_evidence", locked))
        },
        "POST /api/pos/entry-subscription/checkout" to { call ->
            val entry = checkedEntry(call)
            if (entry.checkoutToken == null || call.body.optString("checkout_token") != entry.checkoutToken) throw ApiError(409, "checkout_token_invalid")
            val slip = multipart(call)["slip"] ?: throw ApiError(422, "slip_required")
            if (!image(slip)) throw ApiError(422, "slip_type_invalid")
            if (subscriptionRequests.any { it.getString("status") in setOf("pending", "under_review") }) throw ApiError(409, "open_request_exists")
            val plan = currentPlan() ?: throw ApiError(409, "subscription_support_required")
            // A payment notice for the current package, for IT to review; it stays under review until approved.
            val request = JSONObject().put("id", UUID.randomUUID().toString()).put("request_key", entry.checkoutToken).put("kind", "payment_notice")
                .put("package_id", plan.getString("id")).put("package_name", plan.getString("name")).put("billing_interval", "monthly")
                .put("expected_amount", plan.get("monthly_price")).put("amount", JSONObject.NULL).put("has_evidence", true).put("status", "under_review")
                .put("submitted_at", java.time.Instant.now().toString()).put("already_submitted", false).put("employee_id", entry.employee!!.getString("id"))
            subscriptionRequests.add(0, request)
            JSONObject().put("request", JSONObject().put("id", request.getString("id")).put("status", "under_review")
                .put("already_submitted", false).put("provisional_access_granted", false))
        },
        "POST /api/pos/claim-device" to { call -> claimDevice(call) },
        "GET /api/pos/entitlements" to { call ->
            val session = session(call)!!
            if (call.query["branch_id"] != session.getString("branch_id")) throw ApiError(403, "branch_scope_mismatch")
            val entitlements = store.getJSONObject("entitlements")
            JSONObject().put("entitlements", JSONObject(entitlements.toString()).put("tenant_id", store.getString("tenant_id")).put("branch_id", session.getString("branch_id")))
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
        "GET /api/pos/native-update/stable" to { call ->
            JSONObject().put("release", stableRelease?.takeIf { call.query["package_name"] == "com.zenlelix.pos.next" } ?: JSONObject.NULL)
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
            val text = "ทดสอบเครื่องพิมพ์\n${session.getString("store_name")}\n${session.getString("branch_name")} - ${session.getString("device_code")}"
            val job = JSONObject().put("id", UUID.randomUUID().toString()).put("device_id", session.getString("device_id")).put("status", "queued")
                .put("printer_role", "test").put("payload", JSONObject().put("text", text)).put("printer", printer)
            printJobs.add(job)
            JSONObject().put("job_id", job.getString("id"))
        },
        "GET /api/pos/cash-drawer" to { call ->
            JSONObject().put("drawer", cashDrawer(branchSession(call, call.query["branch_id"])))
        },
        "POST /api/pos/cash-drawer/open" to { call ->
            val session = branchSession(call, call.body.optString("branch_id"))
            val drawer = cashDrawer(session)
            if (!drawer.getBoolean("ready")) throw ApiError(409, drawer.getString("reason"))
            val deviceId = session.getString("device_id")
            // The kick goes out through the device's print agent, so one must be enrolled.
            if (deviceId !in printAgents.values) throw ApiError(409, "print_agent_unavailable")
            val now = java.time.Instant.now()
            if (drawerOpenedAt[deviceId]?.plusSeconds(3)?.isAfter(now) == true) throw ApiError(429, "drawer_cooldown")
            drawerOpenedAt[deviceId] = now
            queueReceiptPrint(session, "cash_drawer", "")
            JSONObject().put("queued", true)
        },
        "POST /api/pos/payment-notice/print" to { call ->
            val session = checkoutSession(call).also { if (it.getString("branch_id") != call.body.optString("branch_id")) throw ApiError(403, "branch_scope_mismatch") }
            val account = activeAccounts(session.getString("branch_id")).firstOrNull { it.getString("id") == call.body.optString("account_id") }
                ?: throw ApiError(404, "payment_account_not_found")
            val qr = call.body.optString("qr_image").takeIf { it.startsWith("data:image/png;base64,") } ?: throw ApiError(422, "payment_notice_qr_invalid")
            val promptPay = account.getString("promptpay_id").takeIf { it.isNotBlank() }?.let { "\nพร้อมเพย์ $it" }.orEmpty()
            val text = "ใบแจ้งชำระเงิน\n${session.getString("store_name")} - ${session.getString("branch_name")}\nยอดชำระ ฿${reportMoney(typedCash(call.body, "amount"))}\n" +
                "${account.getString("bank_name")} ${account.getString("account_number")}\n${account.getString("account_name")}$promptPay"
            val jobId = queueReceiptPrint(session, "payment_notice", text)
            // The QR as the app drew it goes with the text.
            printJobs.first { it.getString("id") == jobId }.getJSONObject("payload").put("qr_image", qr)
            JSONObject().put("job_id", jobId)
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
        "GET /api/pos/receipts" to { call ->
            val session = session(call)!!
            if (call.query["branch_id"] != session.getString("branch_id")) throw ApiError(403, "branch_scope_mismatch")
            val query = call.query["q"].orEmpty().trim()
            val from = call.query["from"]?.takeIf { it.isNotBlank() }?.let(java.time.LocalDate::parse)
            val to = call.query["to"]?.takeIf { it.isNotBlank() }?.let(java.time.LocalDate::parse)
            val payment = call.query["payment"]?.takeIf { it.isNotBlank() } ?: "all"
            val page = (call.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            val pageSize = (call.query["page_size"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
            // Completed bills of the branch, newest first; days are Bangkok days.
            val matching = rows("orders").filter { order ->
                val day = java.time.Instant.parse(order.getString("created_at")).atZone(java.time.ZoneId.of("Asia/Bangkok")).toLocalDate()
                val methods = order.getJSONArray("payment_methods").let { methods -> List(methods.length()) { methods.getString(it) } }
                order.getString("branch_id") == session.getString("branch_id") && order.getString("status") == "completed" &&
                    order.getString("order_no").contains(query, ignoreCase = true) &&
                    (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to)) && (payment == "all" || payment in methods)
            }.sortedByDescending { java.time.Instant.parse(it.getString("created_at")) }
            val records = matching.drop((page - 1) * pageSize).take(pageSize).map(::receiptRecord)
            JSONObject().put("records", JSONArray(records)).put("branch", JSONObject().put("name", session.getString("branch_name")))
                .put("pagination", JSONObject().put("page", page).put("page_size", pageSize).put("total", matching.size).put("total_pages", (matching.size + pageSize - 1) / pageSize))
        },
        "POST /api/pos/receipts/delete-approval" to { call ->
            val session = session(call)!!
            val order = branchOrder(session, call.body)
            // The PIN must be an owner's or a manager's, whoever is signed in on the device.
            val approver = rows("employees").firstOrNull { privileged(it) && it.getString("pin") == call.body.optString("pin") } ?: throw ApiError(403, "delete_approval_rejected")
            val token = UUID.randomUUID().toString()
            deleteApprovals[token] = JSONObject().put("order_id", order.getString("id")).put("session_id", session.getString("id")).put("approver_id", approver.getString("id"))
            JSONObject().put("approval_token", token)
        },
        "POST /api/pos/receipts/delete" to { call ->
            val session = session(call)!!
            val order = branchOrder(session, call.body)
            val approval = deleteApprovals.remove(call.body.optString("approval_token"))
                ?.takeIf { it.getString("order_id") == order.getString("id") && it.getString("session_id") == session.getString("id") }
                ?: throw ApiError(403, "delete_approval_required")
            // A soft delete: the bill stays, marked deleted and by whom, and leaves the receipt list.
            order.put("status", "deleted").put("deleted_by", approval.getString("approver_id")).put("deleted_at", java.time.Instant.now().toString())
            JSONObject().put("deleted", true)
        },
        "POST /api/pos/takeaway/orders" to { call ->
            val session = branchSession(call, call.body.optString("branch_id"))
            if (!session.optBoolean("can_sell")) throw ApiError(403, "permission_denied")
            val shift = openShiftOf(session.getString("device_id")) ?: throw ApiError(409, "shift_not_open")
            val attemptId = call.body.optString("client_order_id").takeIf { runCatching { UUID.fromString(it) }.isSuccess } ?: throw ApiError(422, "client_order_id_invalid")
            // The same attempt gets back the order it already made, so a retry never sells twice.
            val order = rows("orders").firstOrNull { it.optString("client_order_id") == attemptId && it.optString("branch_id") == session.getString("branch_id") } ?: run {
                val items = rows("lines", call.body).map(::takeawayItem).ifEmpty { throw ApiError(422, "lines_required") }
                val subtotal = items.fold(java.math.BigDecimal.ZERO) { sum, item -> sum + money(item.opt("unit_price")) * item.getInt("quantity").toBigDecimal() }
                // What the lines come to above the expected total is the bill's discount.
                val total = typedCash(call.body, "expected_total")
                if (total > subtotal) throw ApiError(422, "total_exceeds_lines")
                val branch = branch(session.getString("branch_id"))
                val now = java.time.Instant.now()
                JSONObject().put("id", UUID.randomUUID().toString()).put("branch_id", branch.getString("id")).put("device_id", session.getString("device_id"))
                    .put("shift_id", shift.getString("id")).put("client_order_id", attemptId).put("order_no", nextOrderNo(branch, now)).put("status", "pending")
                    .put("created_at", now.toString()).put("order_type", "takeaway").put("payment_methods", JSONArray()).put("items", JSONArray(items))
                    .put("subtotal", reportMoney(subtotal)).put("discount", reportMoney(subtotal - total)).put("total", reportMoney(total))
                    .put("paid_total", "0.00").put("cash_received", "0.00").put("change", "0.00").put("cashier_name", session.getString("cashier_name"))
                    .also { store.getJSONArray("orders").put(it) }
            }
            JSONObject().put("order", JSONObject().put("id", order.getString("id")).put("order_no", order.getString("order_no"))
                .put("status", order.getString("status")).put("total", order.getString("total")))
        },
        "POST /api/pos/takeaway/orders/pay-cash" to { call ->
            val order = payableOrder(call)
            val total = money(order.opt("total"))
            val received = typedCash(call.body, "cash_received")
            if (received < total) throw ApiError(422, "cash_insufficient")
            order.put("status", "completed").put("payment_methods", JSONArray().put("cash")).put("paid_total", reportMoney(total))
                .put("cash_received", reportMoney(received)).put("change", reportMoney(received - total)).put("paid_at", java.time.Instant.now().toString())
            JSONObject().put("record", receiptRecord(order))
        },
        "POST /api/pos/takeaway/orders/pay-transfer" to { call ->
            // The cashier saw the whole total arrive in the shop's account: no cash changes hands.
            val order = payableOrder(call).put("status", "completed").put("payment_methods", JSONArray().put("bank_transfer"))
            order.put("paid_total", order.getString("total")).put("paid_at", java.time.Instant.now().toString())
            JSONObject().put("record", receiptRecord(order))
        },
        "GET /api/pos/takeaway/orders/{id}" to { call ->
            val session = branchSession(call, call.query["branch_id"])
            val id = call.exchange.requestURI.path.substringAfterLast('/')
            val order = rows("orders").firstOrNull { it.getString("id") == id && it.optString("branch_id") == session.getString("branch_id") }
                ?: throw ApiError(404, "order_not_found")
            JSONObject().put("order", orderSnapshot(order)).put("record", if (order.getString("status") == "completed") receiptRecord(order) else JSONObject.NULL)
        },
        "POST /api/pos/takeaway/draft-cancel-approval" to { call ->
            val session = branchSession(call, call.body.optString("branch_id"))
            val draftId = call.body.optString("draft_id").ifBlank { throw ApiError(422, "draft_id_required") }
            // A bill that reached the server is no longer a draft to clear.
            if (rows("orders").any { it.optString("client_order_id") == draftId }) throw ApiError(409, "draft_already_sent")
            val approver = cancelApprover(call.body.optString("pin"))
            draftCancellations.add(JSONObject().put("draft_id", draftId).put("session_id", session.getString("id")).put("approver_id", approver.getString("id"))
                .put("approved_at", java.time.Instant.now().toString()))
            JSONObject().put("approved", true).put("approver_name", approver.getString("name"))
        },
        "GET /api/pos/catalog" to { call ->
            val session = session(call)!!
            val branchId = branch(call.query["branch_id"].orEmpty()).getString("id")
            val ingredients = call.query["kind"] == "ingredients"
            val text = call.query["q"].orEmpty().trim()
            val category = call.query["category"].orEmpty()
            val all = if (ingredients) rows("ingredients").filter { it.getString("branch_id") == branchId }.map { JSONObject(it.toString()).apply { remove("branch_id") } }
                else rows("products").map { catalogProduct(it, branchId) }
            val found = all.filter { (text.isEmpty() || it.optString("name").contains(text, true) || it.optString("sku").contains(text, true)) && (category.isEmpty() || it.optString("category") == category) }
            val size = call.query["page_size"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
            val pages = maxOf(1, (found.size + size - 1) / size)
            val page = (call.query["page"]?.toIntOrNull() ?: 1).coerceIn(1, pages)
            val categories = if (ingredients) all.map { it.optString("category") }.filter { it.isNotBlank() }.distinct() else rows("categories").map { it.getString("name") }
            val branches = rows("branches").map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("code", it.getString("code")).put("role", session.getString("role")) }
            JSONObject().put("items", JSONArray(found.drop((page - 1) * size).take(size))).put("categories", JSONArray(categories)).put("branches", JSONArray(branches))
                .put("pagination", JSONObject().put("page", page).put("total_pages", pages).put("total", found.size))
                .put("editable", privileged(session)).put("branch", JSONObject().put("id", branchId).put("name", branch(branchId).getString("name")))
        },
        "POST /api/pos/catalog/products" to { call ->
            val branchId = catalogEditor(call)
            val body = call.body
            val name = body.optString("name").trim().ifEmpty { throw ApiError(422, "name_required") }
            val price = moneyText(body.optString("store_price")) ?: throw ApiError(422, "invalid_price")
            val stock = body.optDouble("initial_stock_qty", 0.0).takeIf { it >= 0 } ?: throw ApiError(422, "invalid_stock")
            val recipe = rows("recipe_items", body)
            if (body.optBoolean("requires_recipe") && (recipe.isEmpty() || recipe.any { item -> rows("ingredients").none { it.getString("id") == item.optString("ingredient_id") && it.getString("branch_id") == branchId } }))
                throw ApiError(422, "invalid_recipe")
            val product = JSONObject().put("id", UUID.randomUUID().toString()).put("category_id", categoryId(body.optString("category"))).put("name", name).put("price", price)
                .put("delivery_price", moneyText(body.optString("delivery_price").ifBlank { price }) ?: throw ApiError(422, "invalid_delivery_price"))
                .put("special_price", body.optString("special_price").takeIf { it.isNotBlank() }?.let { moneyText(it) ?: throw ApiError(422, "invalid_special_price") } ?: JSONObject.NULL)
                .put("recommended", body.optBoolean("recommended")).put("mode", if (body.optBoolean("requires_recipe")) "recipe" else "unit_only")
                .put("recipe", JSONArray(recipe)).put("stock", JSONObject().put(branchId, stock)).put("updated_at", java.time.Instant.now().toString())
            store.getJSONArray("products").put(product)
            JSONObject().put("product_id", product.getString("id"))
        },
        "POST /api/pos/catalog/items/save" to { call ->
            val branchId = catalogEditor(call)
            val body = call.body
            val ingredients = body.optString("kind") == "ingredients"
            val row = (if (ingredients) rows("ingredients").filter { it.getString("branch_id") == branchId } else rows("products")).firstOrNull { it.getString("id") == body.optString("id") }
                ?: throw ApiError(404, "catalog_item_not_found")
            if (row.optString("updated_at") != body.optString("updated_at")) throw ApiError(409, "catalog_item_changed")
            row.put("name", body.optString("name").trim().ifEmpty { throw ApiError(422, "name_required") })
            if (ingredients) {
                row.put("base_unit", body.optString("base_unit").trim().ifEmpty { row.optString("base_unit") }).put("category", body.optString("category").trim())
            } else {
                row.put("sku", body.optString("sku").trim()).put("category_id", categoryId(body.optString("category"))).put("price", moneyText(body.optString("price")) ?: throw ApiError(422, "invalid_price"))
                    .put("special_price", body.optString("special_price").takeIf { it.isNotBlank() }?.let { moneyText(it) ?: throw ApiError(422, "invalid_special_price") } ?: JSONObject.NULL)
                    .put("recommended", body.optBoolean("recommended"))
            }
            row.put("updated_at", java.time.Instant.now().toString())
            JSONObject().put("id", row.getString("id"))
        },
        "POST /api/pos/catalog/deactivate-approval" to { call ->
            val branchId = catalogEditor(call)
            rows("employees").firstOrNull { privileged(it) && it.getString("pin") == call.body.optString("pin") } ?: throw ApiError(403, "approval_rejected")
            val product = rows("products").firstOrNull { it.getString("id") == call.body.optString("product_id") } ?: throw ApiError(404, "catalog_item_not_found")
            val token = UUID.randomUUID().toString()
            catalogApprovals[token] = JSONObject().put("product_id", product.getString("id")).put("branch_id", branchId)
            JSONObject().put("approval_token", token)
        },
        "POST /api/pos/catalog/deactivate" to { call ->
            val branchId = catalogEditor(call)
            val approval = catalogApprovals.remove(call.body.optString("approval_token"))
            if (approval == null || approval.getString("product_id") != call.body.optString("product_id") || approval.getString("branch_id") != branchId) throw ApiError(403, "approval_required")
            val product = rows("products").first { it.getString("id") == approval.getString("product_id") }
            if (product.optString("updated_at") != call.body.optString("updated_at")) throw ApiError(409, "catalog_item_changed")
            product.put("active", false).put("updated_at", java.time.Instant.now().toString())
            JSONObject().put("id", product.getString("id")).put("active", false)
        },
        "POST /api/pos/catalog/ingredients/restock" to { call ->
            val branchId = catalogEditor(call)
            val body = call.body
            val amount = body.optDouble("amount", 0.0).takeIf { it > 0 } ?: throw ApiError(422, "invalid_amount")
            val cost = moneyText(body.optString("total_cost").ifBlank { "0" })?.toDouble() ?: throw ApiError(422, "invalid_cost")
            val unit = body.optString("unit")
            val ingredient = rows("ingredients").firstOrNull { it.getString("id") == body.optString("ingredient_id") && it.getString("branch_id") == branchId }
                ?: JSONObject().put("id", UUID.randomUUID().toString()).put("branch_id", branchId).put("name", body.optString("name").trim().ifEmpty { throw ApiError(422, "name_required") })
                    .put("category", "").put("base_unit", if (unit == "piece") "piece" else "gram").put("stock", 0).put("reorder_level", 0).put("avg_unit_cost", 0).put("last_purchase_unit_cost", 0)
            // Received amounts are kept in the ingredient's base unit: grams, or pieces.
            val base = when (unit) {
                "piece" -> if (ingredient.getString("base_unit") == "piece") amount else throw ApiError(422, "unit_mismatch")
                "gram" -> amount
                "kg" -> amount * 1000
                "bag" -> amount * (body.optDouble("bag_weight_kg", 0.0).takeIf { it > 0 } ?: throw ApiError(422, "bag_weight_required")) * 1000
                else -> throw ApiError(422, "invalid_unit")
            }
            if (unit != "piece" && ingredient.getString("base_unit") == "piece") throw ApiError(422, "unit_mismatch")
            if (rows("ingredients").none { it === ingredient }) store.getJSONArray("ingredients").put(ingredient)
            val before = ingredient.optDouble("stock", 0.0).coerceAtLeast(0.0)
            ingredient.put("avg_unit_cost", (before * ingredient.optDouble("avg_unit_cost", 0.0) + cost) / (before + base))
                .put("last_purchase_unit_cost", cost / base).put("stock", before + base).put("updated_at", java.time.Instant.now().toString())
            ingredientReceipts.add(JSONObject(body.toString()).put("ingredient_id", ingredient.getString("id")).put("base_quantity", base).put("employee_id", session(call)!!.getString("employee_id")))
            JSONObject().put("ingredient_id", ingredient.getString("id")).put("stock", before + base)
        },
        "GET /api/pos/products" to { call ->
            if (call.query["branch_id"] != session(call)!!.getString("branch_id")) throw ApiError(403, "branch_scope_mismatch")
            val categories = rows("categories").associate { it.getString("id") to it.getString("name") }
            val products = rows("products").filter { it.optBoolean("active", true) }.map {
                JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("sku", it.optString("sku"))
                    .put("category", categories[it.optString("category_id")].orEmpty()).put("price", it.getString("price"))
                    .put("special_price", it.opt("special_price") ?: JSONObject.NULL).put("image_url", it.opt("image_url") ?: JSONObject.NULL)
            }
            JSONObject().put("products", JSONArray(products))
        },
        "GET /api/pos/product-media" to { call ->
            session(call)
            val images = JSONObject()
            call.query["ids"].orEmpty().split(",").forEach { id -> productMedia[id]?.let { images.put(id, it.getJSONObject("asset")) } }
            JSONObject().put("images", images)
        },
        "GET /api/pos/product-options" to { call ->
            val branchId = branchSession(call, call.query["branch_id"]).getString("branch_id")
            val ids = call.query["product_ids"].orEmpty().split(",").toSet()
            val groups = JSONObject()
            val recipes = JSONObject()
            rows("products").filter { it.getString("id") in ids }.forEach { product ->
                product.optJSONArray("modifier_groups")?.let { groups.put(product.getString("id"), it) }
                // The recipe's ingredients as the branch stocks them.
                val recipe = rows("recipe", product).mapNotNull { item ->
                    rows("ingredients").firstOrNull { it.getString("id") == item.optString("ingredient_id") && it.getString("branch_id") == branchId }?.let {
                        JSONObject().put("ingredient_id", it.getString("id")).put("name", it.getString("name")).put("base_unit", it.optString("base_unit"))
                            .put("quantity_per_item", item.optDouble("quantity", 0.0))
                    }
                }
                if (recipe.isNotEmpty()) recipes.put(product.getString("id"), JSONArray(recipe))
            }
            JSONObject().put("modifier_groups_by_product", groups).put("ingredients_by_product", recipes)
        },
        "POST /api/pos/product-media/{id}" to { call ->
            val productId = call.exchange.requestURI.path.substringAfterLast('/')
            if (!privileged(session(call)!!)) throw ApiError(403, "permission_denied")
            rows("products").firstOrNull { it.getString("id") == productId } ?: throw ApiError(404, "catalog_item_not_found")
            val parts = multipart(call)
            branch(parts["branch_id"]?.toString(Charsets.UTF_8).orEmpty())
            val jpeg = { name: String -> parts[name]?.takeIf { it.size > 2 && it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() } ?: throw ApiError(422, "invalid_$name") }
            val asset = JSONObject().put("id", UUID.randomUUID().toString()).put("display_bytes", jpeg("display").size).put("thumbnail_bytes", jpeg("thumbnail").size)
                .put("display_url", "https://pos.example/media/$productId/display.jpg").put("thumbnail_url", "https://pos.example/media/$productId/thumbnail.jpg")
            productMedia[productId] = JSONObject().put("asset", asset)
            JSONObject().put("product_id", productId).put("asset", asset)
        },
        "POST /api/pos/shift/open" to { call ->
            val session = session(call)!!
            if (!session.optBoolean("can_open_shift")) throw ApiError(403, "permission_denied")
            if (openShiftOf(session.getString("device_id")) != null) throw ApiError(409, "shift_already_open")
            val shift = JSONObject().put("id", UUID.randomUUID().toString()).put("device_id", session.getString("device_id"))
                .put("branch_id", session.getString("branch_id")).put("opened_by", session.getString("employee_id"))
                .put("opened_by_name", session.getString("cashier_name")).put("opened_at", java.time.Instant.now().toString())
                .put("opening_cash", typedCash(call.body, "opening_cash").toPlainString())
            store.getJSONArray("shifts").put(shift)
            JSONObject().put("session", session.put("shift_id", shift.getString("id")))
        },
        "GET /api/pos/shift/orders" to { call ->
            val shift = openShiftOf(session(call)!!.getString("device_id"))
            val orders = rows("orders").filter { shift != null && it.optString("shift_id") == shift.getString("id") }
            JSONObject().put("orders", JSONArray(orders.map(::orderSnapshot)))
        },
        "POST /api/pos/shift/close" to { call ->
            val session = session(call)!!
            if (call.body.optString("branch_id") != session.getString("branch_id")) throw ApiError(403, "branch_scope_mismatch")
            if (!session.optBoolean("can_close_shift")) throw ApiError(403, "permission_denied")
            val shift = openShiftOf(session.getString("device_id"))?.takeIf { it.getString("id") == call.body.optString("shift_id") }
                ?: throw ApiError(409, "shift_not_open")
            val counted = typedCash(call.body, "closing_cash")
            val open = store.getJSONArray("shifts")
            open.remove((0 until open.length()).first { open.getJSONObject(it) === shift })
            shift.put("closed_at", java.time.Instant.now().toString()).put("closed_by", session.getString("employee_id"))
                .put("closed_by_name", session.getString("cashier_name"))
            val expected = reportDecimal(shift, "opening_cash") + reportDecimal(shiftMetrics(shift), "cash_total")
            closedShifts.add(shift.put("expected_cash", reportMoney(expected)).put("actual_cash", reportMoney(counted)))
            JSONObject().put("session", session.put("shift_id", JSONObject.NULL))
        },
        "GET /api/pos/shifts" to { call ->
            val session = session(call)!!
            if (call.query["branch_id"] != session.getString("branch_id")) throw ApiError(403, "branch_scope_mismatch")
            // Owners and managers see every shift of any branch; others only the shifts they opened, in their own branch.
            val branchWide = privileged(session)
            val selected = call.query["filter_branch_id"].orEmpty().takeIf { branchWide && it.isNotBlank() } ?: session.getString("branch_id")
            if (selected != "all") branch(selected)
            val days = reportDays(call)
            val shifts = (closedShifts + rows("shifts")).filter { shift ->
                (selected == "all" || shiftBranch(shift) == selected) && reportDay(shift.getString("opened_at")) in days &&
                    (branchWide || shift.optString("opened_by") == session.getString("employee_id"))
            }.sortedByDescending { it.getString("opened_at") }.map { shift ->
                val branch = branch(shiftBranch(shift))
                JSONObject().put("id", shift.getString("id")).put("branch_id", branch.getString("id")).put("branch_code", branch.getString("code"))
                    .put("branch_name", branch.getString("name")).put("opened_by_name", shift.optString("opened_by_name"))
                    .put("closed_by_name", shift.opt("closed_by_name") ?: JSONObject.NULL).put("opened_at", shift.getString("opened_at"))
                    .put("closed_at", shift.opt("closed_at") ?: JSONObject.NULL).put("status", if (shift.has("closed_at")) "closed" else "open")
                    .put("opening_cash", reportMoney(reportDecimal(shift, "opening_cash"))).put("expected_cash", shift.opt("expected_cash") ?: JSONObject.NULL)
                    .put("actual_cash", shift.opt("actual_cash") ?: JSONObject.NULL).put("metrics", shiftMetrics(shift))
            }
            val metrics = shifts.map { it.getJSONObject("metrics") }
            val summary = JSONObject().put("shift_count", shifts.size).put("order_count", metrics.sumOf { it.getInt("order_count") })
                .put("cancelled_order_count", metrics.sumOf { it.getInt("cancelled_order_count") })
            listOf("sales_total", "cash_total", "transfer_total").forEach { key -> summary.put(key, reportMoney(metrics.fold(java.math.BigDecimal.ZERO) { sum, it -> sum + reportDecimal(it, key) })) }
            val options = if (branchWide) rows("branches") else listOf(branch(session.getString("branch_id")))
            JSONObject().put("filters", JSONObject().put("self_only", !branchWide).put("can_view_branch_wide", branchWide).put("selected_branch_id", selected)
                .put("branch_options", JSONArray(options.map { JSONObject().put("id", it.getString("id")).put("code", it.getString("code")).put("name", it.getString("name")) })))
                .put("summary", summary).put("shifts", JSONArray(shifts))
        },
        "GET /api/pos/sales-summary" to { call ->
            val session = session(call)!!
            if (call.query["branch_id"] != session.getString("branch_id")) throw ApiError(403, "branch_scope_mismatch")
            val days = reportDays(call)
            val (cancelled, completed) = reportOrders().filter { it.optString("branch_id") == session.getString("branch_id") && reportDay(reportOrderAt(it)) in days }
                .partition(::reportCancelled)
            fun total(orders: List<JSONObject>, key: String) = orders.fold(java.math.BigDecimal.ZERO) { sum, it -> sum + reportDecimal(it, key) }
            val net = total(completed, "total")
            val discount = total(completed, "discount")
            val lines = completed.flatMap { order ->
                // Order discounts are spread over the lines by their share of the subtotal.
                val subtotal = reportDecimal(order, "subtotal")
                rows("items", order).map { item ->
                    val gross = reportDecimal(item, "unit_price") * java.math.BigDecimal(item.optInt("quantity"))
                    Triple(item, gross, if (subtotal.signum() > 0) (gross * reportDecimal(order, "total")).divide(subtotal, 2, java.math.RoundingMode.HALF_UP) else gross)
                }
            }
            val best = lines.groupBy { it.first.optString("product_id") }.map { (productId, sold) ->
                val product = rows("products").firstOrNull { it.getString("id") == productId }
                JSONObject().put("product_id", productId).put("product_name", product?.getString("name") ?: sold.first().first.optString("name"))
                    .put("category", rows("categories").firstOrNull { it.getString("id") == product?.optString("category_id") }?.getString("name") ?: "")
                    .put("quantity_sold", sold.sumOf { it.first.optInt("quantity") }).put("gross_amount", reportMoney(sold.fold(java.math.BigDecimal.ZERO) { sum, it -> sum + it.second }))
                    .put("net_amount", reportMoney(sold.fold(java.math.BigDecimal.ZERO) { sum, it -> sum + it.third }))
            }.sortedByDescending { it.getInt("quantity_sold") }
            val trend = completed.groupBy { reportDay(reportOrderAt(it)) }.toSortedMap().map { (day, orders) ->
                JSONObject().put("key", day.toString()).put("label", "%02d/%02d".format(day.dayOfMonth, day.monthValue))
                    .put("net_sales", reportMoney(total(orders, "total"))).put("receipt_count", orders.size)
            }
            JSONObject().put("currency_code", "THB").put("gross_sales", reportMoney(net + discount)).put("net_sales", reportMoney(net))
                .put("receipt_count", completed.size).put("cash_total", reportMoney(total(completed.filter { reportPaymentKind(it) == "cash" }, "total")))
                .put("transfer_total", reportMoney(total(completed.filter { reportPaymentKind(it) == "transfer" }, "total")))
                .put("card_total", reportMoney(total(completed.filter { reportPaymentKind(it) == "card" }, "total")))
                .put("discount_total", reportMoney(discount)).put("tax_total", reportMoney(total(completed, "tax")))
                .put("cancelled_total", reportMoney(total(cancelled, "total")))
                .put("average_receipt", reportMoney(if (completed.isEmpty()) java.math.BigDecimal.ZERO else net.divide(java.math.BigDecimal(completed.size), 2, java.math.RoundingMode.HALF_UP)))
                .put("best_selling", JSONArray(best)).put("trend", JSONArray(trend))
        },
        "POST /api/pos/receipts/reprint" to { call ->
            val session = session(call)!!
            val order = billOfBranch(session, call.body.optString("order_id"))
            val lines = rows("items", order).joinToString("\n") { "${it.optString("name")} x${it.optInt("quantity")}  ${money(it.opt("unit_price")).multiply(it.optInt("quantity").toBigDecimal())}" }
            val text = "${session.getString("store_name")}\n${session.getString("branch_name")}\nใบเสร็จ (พิมพ์ซ้ำ) ${order.optString("order_no")}\n${order.optString("created_at")}\n$lines\nรวม ${money(order.opt("total"))} บาท"
            JSONObject().put("job_id", queueReceiptPrint(session, "receipt", text))
        },
        "GET /api/pos/members" to { call ->
            session(call)
            val query = call.query["q"].orEmpty().trim()
            val found = members.filter { query.isEmpty() || listOf("name", "phone", "email").any { key -> it.optString(key).contains(query, ignoreCase = true) } }
            JSONObject().put("members", JSONArray(found.sortedBy { it.optString("name") }))
        },
        "POST /api/pos/members/save" to { call ->
            session(call)
            val body = call.body
            val name = body.optString("name").trim()
            if (name.isEmpty()) throw ApiError(422, "member_name_required")
            if (body.optInt("points") < 0 || body.optInt("stamps") < 0) throw ApiError(422, "invalid_member_balance")
            val phone = body.optString("phone").trim()
            if (phone.isNotEmpty() && members.any { it.optString("phone") == phone && it.getString("id") != body.optString("id") }) throw ApiError(409, "member_phone_taken")
            val member = if (body.isNull("id")) JSONObject().put("id", UUID.randomUUID().toString()).also { members.add(it) }
            else members.firstOrNull { it.getString("id") == body.optString("id") } ?: throw ApiError(404, "member_not_found")
            member.put("name", name).put("phone", phone).put("email", body.optString("email").trim())
                .put("points", body.optInt("points")).put("stamps", body.optInt("stamps")).put("updated_at", java.time.Instant.now().toString())
            JSONObject().put("member", member)
        },
        "GET /api/pos/tax-invoice/profiles" to { call ->
            session(call)
            val query = call.query["q"].orEmpty().trim()
            val found = taxProfiles.filter { query.isEmpty() || it.optString("display_name").contains(query, ignoreCase = true) || it.optString("tax_id").contains(query) }
            JSONObject().put("profiles", JSONArray(found.map { taxProfileRow(it) }))
        },
        "POST /api/pos/tax-invoice/profiles" to { call ->
            session(call)
            val body = call.body
            if (body.optString("display_name").isBlank()) throw ApiError(422, "display_name_required")
            if (!Regex("\\d{13}").matches(body.optString("tax_id"))) throw ApiError(422, "invalid_tax_id")
            if (body.optString("entity_type") !in setOf("individual", "company")) throw ApiError(422, "invalid_entity_type")
            if (body.optString("address_line").isBlank() || body.optString("province").isBlank()) throw ApiError(422, "address_required")
            val profile = JSONObject().put("id", UUID.randomUUID().toString())
            listOf("entity_type", "display_name", "tax_id", "address_line", "postal_code", "subdistrict", "district", "province").forEach { profile.put(it, body.optString(it).trim()) }
            taxProfiles.add(profile)
            JSONObject().put("profile", taxProfileRow(profile))
        },
        "POST /api/pos/tax-invoice/profiles/delete" to { call ->
            session(call)
            val profile = taxProfiles.firstOrNull { it.getString("id") == call.body.optString("id") } ?: throw ApiError(404, "profile_not_found")
            if (taxInvoices.any { it.getString("profile_id") == profile.getString("id") }) throw ApiError(409, "profile_has_invoices")
            taxProfiles.remove(profile)
            JSONObject().put("deleted", true)
        },
        "GET /api/pos/tax-invoice/receipts" to { call ->
            val session = session(call)!!
            val query = call.query["q"].orEmpty().trim()
            val rate = store.optJSONObject("tax_settings")?.optDouble("rate", 7.0) ?: 7.0
            val receipts = rows("orders").filter { it.optString("branch_id") == session.getString("branch_id") && it.optString("status") == "completed" }
                .filter { query.isEmpty() || it.optString("order_no").contains(query, ignoreCase = true) }
                .sortedByDescending { it.optString("created_at") }
                .map { order ->
                    val total = money(order.opt("total"))
                    val invoice = taxInvoices.firstOrNull { it.getString("receipt_id") == order.getString("id") }
                    JSONObject().put("id", order.getString("id")).put("order_no", order.optString("order_no")).put("customer_name", order.optString("customer_name"))
                        .put("total", total.toPlainString()).put("created_at", order.optString("created_at"))
                        .put("tax_total", total.multiply(rate.toBigDecimal()).divide((100 + rate).toBigDecimal(), 2, java.math.RoundingMode.HALF_UP).toPlainString())
                        .put("invoice_no", invoice?.getString("invoice_no") ?: JSONObject.NULL)
                        .put("invoice_profile_id", invoice?.getString("profile_id") ?: JSONObject.NULL)
                        .put("issued_at", invoice?.getString("issued_at") ?: JSONObject.NULL)
                }
            JSONObject().put("receipts", JSONArray(receipts))
        },
        "GET /api/pos/tax-invoice/address-options" to { call ->
            session(call)
            val code = call.query["postal_code"].orEmpty().trim()
            JSONObject().put("options", JSONArray(rows("tax_address_options").filter { it.optString("postal_code") == code }))
        },
        "POST /api/pos/tax-invoice/issue" to { call ->
            val session = session(call)!!
            val pin = call.body.optString("pin")
            if (pin.isBlank()) throw ApiError(401, "pin_required")
            val approver = rows("employees").firstOrNull { privileged(it) && it.getString("pin") == pin } ?: throw ApiError(403, "pin_rejected")
            val profile = taxProfiles.firstOrNull { it.getString("id") == call.body.optString("profile_id") } ?: throw ApiError(404, "profile_not_found")
            val order = billOfBranch(session, call.body.optString("receipt_id"))
            if (taxInvoices.any { it.getString("receipt_id") == order.getString("id") }) throw ApiError(409, "invoice_already_issued")
            val invoiceNo = "TAX-%06d".format(taxInvoices.size + 1)
            val total = money(order.opt("total"))
            val text = "${session.getString("store_name")}\nใบกำกับภาษี $invoiceNo\nบิล ${order.optString("order_no")}\n${profile.optString("display_name")}\n" +
                "เลขผู้เสียภาษี ${profile.optString("tax_id")}\n${profile.optString("address_line")} ${profile.optString("subdistrict")} ${profile.optString("district")} " +
                "${profile.optString("province")} ${profile.optString("postal_code")}\nรวม $total บาท"
            queueReceiptPrint(session, "tax_invoice", text)
            taxInvoices.add(JSONObject().put("invoice_no", invoiceNo).put("receipt_id", order.getString("id")).put("profile_id", profile.getString("id"))
                .put("issued_at", java.time.Instant.now().toString()).put("approved_by", approver.getString("id")))
            JSONObject().put("invoice_no", invoiceNo)
        },
        "GET /api/pos/tables" to { call ->
            val branchId = branchSession(call, call.query["branch_id"]).getString("branch_id")
            val zones = rows("zones").filter { it.getString("branch_id") == branchId }
            JSONObject().put("zones", JSONArray(zones.map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("color", it.optString("color")) }))
                .put("tables", JSONArray(zones.flatMap { zone -> rows("tables", zone).map { diningTable(zone, it) } }))
        },
        "POST /api/pos/tables" to { call ->
            val session = branchSession(call, call.body.optString("branch_id"))
            if (!session.optBoolean("can_manage_tables")) throw ApiError(403, "permission_denied")
            val zoneName = call.body.optString("zone_name").trim()
            val tableName = call.body.optString("table_name").trim()
            val capacity = call.body.optInt("capacity")
            val count = call.body.optInt("count")
            if (zoneName.isEmpty() || tableName.isEmpty() || capacity < 1 || count !in 1..50) throw ApiError(422, "invalid_table_input")
            val branchZones = rows("zones").filter { it.getString("branch_id") == session.getString("branch_id") }
            val taken = branchZones.flatMap { rows("tables", it) }.map { it.getString("code") }.toSet()
            // One table takes the given name; more are the name numbered from 1, skipping codes in use.
            val codes = if (count == 1) listOf(tableName) else generateSequence(1) { it + 1 }.map { "$tableName$it" }.filter { it !in taken }.take(count).toList()
            if (codes.any { it in taken }) throw ApiError(409, "table_code_exists")
            val zone = branchZones.firstOrNull { it.getString("name") == zoneName } ?: JSONObject().put("id", UUID.randomUUID().toString())
                .put("branch_id", session.getString("branch_id")).put("name", zoneName).put("tables", JSONArray()).also { store.getJSONArray("zones").put(it) }
            codes.forEach { zone.getJSONArray("tables").put(JSONObject().put("id", UUID.randomUUID().toString()).put("code", it).put("seats", capacity)) }
            JSONObject().put("inserted_count", codes.size)
        },
        "POST /api/pos/tables/open" to { call ->
            val session = branchSession(call, call.body.optString("branch_id"))
            packageFeature("table_management")
            if (!session.optBoolean("can_sell")) throw ApiError(403, "permission_denied")
            val (zone, table) = branchTable(session, call.body.optString("table_id"))
            if (table.has("session_id")) throw ApiError(409, "table_occupied")
            table.put("session_id", UUID.randomUUID().toString()).put("status", "occupied").put("opened_at", java.time.Instant.now().toString())
            JSONObject().put("table", diningTable(zone, table))
        },
        "POST /api/pos/tables/items" to { call ->
            val session = branchSession(call, call.body.optString("branch_id"))
            packageFeature("table_management")
            if (!session.optBoolean("can_sell")) throw ApiError(403, "permission_denied")
            val table = branchTable(session, call.body.optString("table_id")).second
            if (!table.has("session_id") || table.getString("session_id") != call.body.optString("table_session_id")) throw ApiError(409, "bill_changed")
            val requestId = call.body.optString("client_request_id").takeIf { runCatching { UUID.fromString(it) }.isSuccess } ?: throw ApiError(422, "client_request_id_invalid")
            val existing = diningOrder(table)
            // The same request gets back the order it already added to, so a resend never adds the lines twice.
            val order = if (existing?.getJSONArray("request_ids")?.let { ids -> (0 until ids.length()).any { ids.getString(it) == requestId } } == true) existing else {
                val items = rows("lines", call.body).map { takeawayItem(it).put("kitchen_dispatched", false) }.ifEmpty { throw ApiError(422, "lines_required") }
                val order = existing ?: run {
                    val branch = branch(session.getString("branch_id"))
                    val now = java.time.Instant.now()
                    JSONObject().put("id", UUID.randomUUID().toString()).put("branch_id", branch.getString("id")).put("device_id", session.getString("device_id"))
                        .put("table_id", table.getString("id")).put("order_no", nextOrderNo(branch, now)).put("status", "queued").put("created_at", now.toString())
                        .put("order_type", "dine_in").put("payment_methods", JSONArray()).put("items", JSONArray()).put("request_ids", JSONArray())
                        .put("discount", "0.00").put("paid_total", "0.00").put("cash_received", "0.00").put("change", "0.00").put("cashier_name", session.getString("cashier_name"))
                        .also { store.getJSONArray("orders").put(it); table.put("order_id", it.getString("id")).put("status", "ordering") }
                }
                items.forEach { order.getJSONArray("items").put(it) }
                val subtotal = rows("items", order).fold(java.math.BigDecimal.ZERO) { sum, item -> sum + money(item.opt("unit_price")) * item.getInt("quantity").toBigDecimal() }
                order.put("subtotal", reportMoney(subtotal)).put("total", reportMoney(subtotal)).also { it.getJSONArray("request_ids").put(requestId) }
            }
            JSONObject().put("order", JSONObject().put("id", order.getString("id")).put("order_no", order.getString("order_no"))
                .put("status", order.getString("status")).put("total", order.getString("total")))
        },
        "POST /api/pos/tables/order-qr" to { call ->
            val session = branchSession(call, call.body.optString("branch_id"))
            packageFeature("qr_table_ordering")
            val table = branchTable(session, call.body.optString("table_id")).second
            val tableSessionId = table.optString("session_id").ifBlank { throw ApiError(409, "table_not_open") }
            val policy = tableQrPolicy(session, table.getString("id"))
            // A QR lives its policy's minutes, or in bill mode until the bill closes, within the system's 12 hours.
            val now = java.time.Instant.now()
            val expiresAt = if (policy.getString("mode") == "ttl") now.plusSeconds(60L * policy.getInt("ttl_minutes")) else now.plusSeconds(12 * 3600)
            val id = UUID.randomUUID().toString()
            val orderUrl = "https://pos.example/table-order/$id"
            tableOrderQrs.add(JSONObject().put("id", id).put("branch_id", session.getString("branch_id")).put("table_session_id", tableSessionId)
                .put("order_url", orderUrl).put("expires_at", expiresAt.toString()).put("expiry_mode", policy.getString("mode")))
            val png = java.io.ByteArrayOutputStream().also { out ->
                val matrix = com.google.zxing.qrcode.QRCodeWriter().encode(orderUrl, com.google.zxing.BarcodeFormat.QR_CODE, 240, 240)
                val image = java.awt.image.BufferedImage(matrix.width, matrix.height, java.awt.image.BufferedImage.TYPE_INT_RGB)
                for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix.get(x, y)) 0 else 0xFFFFFF)
                javax.imageio.ImageIO.write(image, "png", out)
            }.toByteArray()
            JSONObject().put("qr", JSONObject().put("table_id", table.getString("id")).put("table_code", policy.getString("table_code"))
                .put("table_name", policy.getString("table_name")).put("table_session_id", tableSessionId).put("qr_session_id", id).put("order_url", orderUrl)
                .put("qr_data_url", "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png))
                .put("expires_at", expiresAt.toString()).put("expiry_mode", policy.getString("mode")))
        },
        "POST /api/pos/tables/move" to { call ->
            val session = branchSession(call, call.body.optString("branch_id"))
            packageFeature("table_management")
            if (!session.optBoolean("can_sell")) throw ApiError(403, "permission_denied")
            val target = branchTable(session, call.body.optString("target_table_id")).second
            val source = if (call.body.has("source_table_id")) branchTable(session, call.body.optString("source_table_id")).second
                else sessionTable(session, call.body.optString("table_session_id")) ?: throw ApiError(409, "bill_changed")
            val billSession = call.body.optString("table_session_id").ifBlank { source.optString("session_id") }
            // A resend of a move that went through finds the bill already on the target.
            if (target.optString("session_id") != billSession || billSession.isBlank()) {
                if (!source.has("session_id") || source.getString("session_id") != billSession) throw ApiError(409, "table_not_open")
                if (target === source) throw ApiError(422, "same_table")
                if (target.has("session_id") || target.optString("status", "available") != "available") throw ApiError(409, "table_occupied")
                listOf("session_id", "order_id", "status", "opened_at").forEach { key -> source.opt(key)?.let { target.put(key, it) } }
                closeTableSession(source)
                diningOrder(target)?.put("table_id", target.getString("id"))
            }
            JSONObject().put("source_table_id", source.getString("id")).put("target_table_id", target.getString("id")).put("table_session_id", billSession)
                .put("order_id", target.opt("order_id") ?: JSONObject.NULL).put("moved", true)
        },
        "POST /api/pos/tables/pay" to { call ->
            val session = branchSession(call, call.body.optString("branch_id"))
            packageFeature("table_management")
            if (!session.optBoolean("can_sell")) throw ApiError(403, "permission_denied")
            val attemptId = call.body.optString("client_payment_id").takeIf { runCatching { UUID.fromString(it) }.isSuccess } ?: throw ApiError(422, "client_payment_id_invalid")
            // A repeat of a payment that went through gets its receipt again.
            val order = rows("orders").firstOrNull { it.optString("client_payment_id") == attemptId && it.optString("branch_id") == session.getString("branch_id") } ?: run {
                val table = branchTable(session, call.body.optString("table_id")).second
                val order = diningOrder(table)?.takeIf { table.optString("session_id") == call.body.optString("table_session_id") && it.getString("id") == call.body.optString("order_id") }
                    ?: throw ApiError(409, "bill_changed")
                if (order.getString("status") != "queued") throw ApiError(409, "order_not_payable")
                val shift = openShiftOf(session.getString("device_id")) ?: throw ApiError(409, "shift_not_open")
                val subtotal = money(order.opt("subtotal"))
                val discount = typedCash(call.body, "discount")
                if (discount > subtotal) throw ApiError(422, "discount_invalid")
                val total = subtotal - discount
                if (typedCash(call.body, "expected_total").compareTo(total) != 0) throw ApiError(409, "order_total_changed")
                val method = call.body.optString("payment_method").takeIf { it in setOf("cash", "bank_transfer") } ?: throw ApiError(422, "payment_method_invalid")
                val received = if (method == "cash") typedCash(call.body, "cash_received") else total
                if (received < total) throw ApiError(422, "cash_insufficient")
                order.put("status", "completed").put("payment_methods", JSONArray().put(method)).put("discount", reportMoney(discount)).put("total", reportMoney(total))
                    .put("paid_total", reportMoney(total)).put("cash_received", reportMoney(received)).put("change", reportMoney(received - total))
                    .put("shift_id", shift.getString("id")).put("device_id", session.getString("device_id")).put("cashier_name", session.getString("cashier_name"))
                    .put("paid_at", java.time.Instant.now().toString()).put("client_payment_id", attemptId)
                closeTableSession(table)
                order
            }
            JSONObject().put("record", receiptRecord(order))
        },
        "POST /api/pos/tables/kitchen-dispatch" to { call ->
            val session = branchSession(call, call.body.optString("branch_id"))
            val order = rows("orders").firstOrNull { it.getString("id") == call.body.optString("order_id") && it.optString("branch_id") == session.getString("branch_id") && it.optString("order_type") == "dine_in" }
                ?: throw ApiError(404, "order_not_found")
            // Each line goes to the kitchen once: a repeat finds nothing left to send.
            val waiting = rows("items", order).filter { !it.optBoolean("kitchen_dispatched") }
            val hasPrinter = rows("printers").any { it.getString("device_id") == session.getString("device_id") }
            if (hasPrinter && waiting.isNotEmpty()) {
                val table = rows("zones").flatMap { rows("tables", it) }.firstOrNull { it.getString("id") == order.optString("table_id") }
                val lines = waiting.joinToString("\n") { item -> "${item.getString("name")} x${item.getInt("quantity")}" + (item.optString("notes").takeIf { it.isNotBlank() && it != "null" }?.let { "\n  $it" } ?: "") }
                queueReceiptPrint(session, "kitchen", "ใบสั่งครัว โต๊ะ ${table?.getString("code").orEmpty()}\n${order.getString("order_no")}\n$lines")
                waiting.forEach { it.put("kitchen_dispatched", true) }
            }
            JSONObject().put("dispatched", if (hasPrinter) waiting.size else 0).put("kitchen_error", if (hasPrinter) JSONObject.NULL else "kitchen_printer_not_configured")
        },
        "GET /api/pos/tables/bill" to { call ->
            val session = branchSession(call, call.query["branch_id"])
            JSONObject().put("bill", diningBill(branchTable(session, call.query["table_id"].orEmpty()).second))
        },
        "POST /api/pos/tables/cancel-approval" to { call ->
            val session = branchSession(call, call.body.optString("branch_id"))
            packageFeature("table_management")
            val tableSessionId = call.body.optString("table_session_id")
            if (sessionTable(session, tableSessionId) == null) throw ApiError(409, "bill_changed")
            val approver = cancelApprover(call.body.optString("pin"))
            val token = UUID.randomUUID().toString()
            diningCancelApprovals[token] = JSONObject().put("table_session_id", tableSessionId).put("session_id", session.getString("id")).put("approver_id", approver.getString("id"))
            JSONObject().put("approval_token", token)
        },
        "POST /api/pos/tables/cancel" to { call ->
            val session = branchSession(call, call.body.optString("branch_id"))
            val table = branchTable(session, call.body.optString("table_id")).second
            val approval = diningCancelApprovals.remove(call.body.optString("approval_token"))?.takeIf {
                it.getString("session_id") == session.getString("id") && it.getString("table_session_id") == call.body.optString("table_session_id") &&
                    table.optString("session_id") == it.getString("table_session_id")
            } ?: throw ApiError(403, "cancel_approval_required")
            diningOrder(table)?.put("status", "cancelled")?.put("cancelled_by", approval.getString("approver_id"))?.put("cancelled_at", java.time.Instant.now().toString())
            closeTableSession(table)
            JSONObject().put("cancelled", true)
        },
        "GET /api/pos/table-qr-policy" to { call ->
            val session = branchSession(call, call.query["branch_id"])
            JSONObject().put("policy", tableQrPolicy(session, call.query["table_id"].orEmpty()))
        },
        "POST /api/pos/table-qr-policy" to { call ->
            val session = branchSession(call, call.body.optString("branch_id"))
            if (!privileged(session)) throw ApiError(403, "permission_denied")
            val tableId = tableQrPolicy(session, call.body.optString("table_id")).getString("table_id")
            val mode = call.body.optString("mode")
            val ttl = if (call.body.isNull("ttl_minutes")) null else call.body.optInt("ttl_minutes")
            if (mode !in setOf("ttl", "bill") || (mode == "ttl" && (ttl == null || ttl !in 15..1440))) throw ApiError(422, "invalid_qr_policy")
            tableQrPolicies[tableId] = JSONObject().put("mode", mode).put("ttl_minutes", if (mode == "bill") JSONObject.NULL else ttl)
            JSONObject().put("policy", tableQrPolicy(session, tableId))
        },
        "GET /api/pos/order-kitchen-policy" to { call ->
            JSONObject().put("policy", orderKitchenPolicy(branchSession(call, call.query["branch_id"]).getString("branch_id")))
        },
        "POST /api/pos/order-kitchen-policy" to { call ->
            val branchId = branchSession(call, call.body.optString("branch_id")).also { if (!privileged(it)) throw ApiError(403, "permission_denied") }.getString("branch_id")
            val saved = orderKitchenPolicies.getOrPut(branchId) { JSONObject(store.getJSONObject("order_kitchen_policy").toString()) }
            // Flags left out of the request keep their saved values.
            orderKitchenFlags.filter { call.body.has(it) }.forEach { saved.put(it, call.body.getBoolean(it)) }
            JSONObject().put("policy", orderKitchenPolicy(branchId))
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
            val read = newsReads[branchScoped(call).getString("employee_id")].orEmpty()
            val items = news.sortedByDescending { it.getString("published_at") }.mapIndexed { index, item ->
                JSONObject(item.toString()).put("is_latest", index == 0).put("is_read", item.getString("id") in read)
            }
            JSONObject().put("items", JSONArray(items)).put("unread_count", items.count { !it.getBoolean("is_read") })
        },
        "POST /api/pos/news/read" to { call ->
            val session = branchScoped(call)
            val id = call.body.optString("news_id")
            if (news.none { it.getString("id") == id }) throw ApiError(404, "news_not_found")
            newsReads.getOrPut(session.getString("employee_id")) { mutableSetOf() } += id
            JSONObject().put("news_id", id).put("read", true)
        },
        "GET /api/pos/qr-activity" to { call ->
            val branchId = branchScoped(call).getString("branch_id")
            val since = runCatching { java.time.Instant.parse(call.query["since"]) }.getOrNull() ?: throw ApiError(422, "since_invalid")
            val now = java.time.Instant.now().toString()
            val events = qrEvents.filter { it.getString("branch_id") == branchId && java.time.Instant.parse(it.getString("created_at")).isAfter(since) }
            JSONObject().put("events", JSONArray(events)).put("cursor", now).put("server_time", now)
        },
        "POST /api/pos/qr-activity/ack" to { call ->
            val session = branchScoped(call)
            val event = qrEvents.firstOrNull { it.getString("order_id") == call.body.optString("event_id") && it.getString("branch_id") == session.getString("branch_id") }
                ?: throw ApiError(404, "event_not_found")
            if (event.getString("event_type") == "order") throw ApiError(422, "order_not_a_service_call")
            event.put("acknowledged_at", java.time.Instant.now().toString()).put("acknowledged_by", session.getString("employee_id"))
                .put("went_to_table", call.body.optBoolean("go_to_table"))
            JSONObject().put("acknowledged", true)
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
        // The package as it holds the POS now: locked once it has lapsed, with what is due and where to pay.
        "GET /api/pos/subscription/runtime" to { call ->
            branchScoped(call)
            val subscription = store.getJSONObject("subscription")
            val locked = subscription.optBoolean("locked")
            val issuer = store.getJSONObject("subscription_issuer")
            val expiresAt = subscription.optString("expires_at")
            JSONObject().put("runtime", JSONObject().put("exempt", subscription.optBoolean("exempt")).put("locked", locked)
                .put("lock_reason", if (locked) "subscription_expired" else JSONObject.NULL).put("lifecycle_status", if (locked) "expired" else "active")
                .put("expires_at", expiresAt).put("days_remaining", java.time.Duration.between(java.time.Instant.now(), java.time.Instant.parse(expiresAt)).toDays().coerceAtLeast(0))
                .put("package_name", subscription.getString("package_name")).put("billing_interval", "monthly")
                .put("amount_due", currentPlan()?.opt("monthly_price")?.takeIf { locked } ?: JSONObject.NULL).put("currency", "THB")
                .put("bank_name", issuer.optString("bank_name")).put("account_name", issuer.optString("account_name")).put("account_number", issuer.optString("account_number")))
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
        "GET /api/pos/native-print/printers" to { call ->
            val session = branchSession(call, call.query["branch_id"])
            val deviceIds = rows("devices").filter { it.getString("branch_id") == session.getString("branch_id") }.map { it.getString("id") }.toSet()
            JSONObject().put("printers", JSONArray(rows("printers").filter { it.getString("device_id") in deviceIds }))
        },
        "POST /api/pos/native-print/printers/save" to { call ->
            val session = branchSession(call, call.body.optString("branch_id"))
            val body = call.body
            if (body.optString("name").isBlank()) throw ApiError(422, "printer_name_required")
            if (body.optString("connection_type") !in setOf("lan", "bluetooth", "usb")) throw ApiError(422, "unsupported_printer_connection")
            if (body.optString("connection_type") == "lan" && body.optString("ip_address").isBlank()) throw ApiError(422, "printer_address_required")
            if (body.optInt("paper_width_mm") !in setOf(58, 80)) throw ApiError(422, "paper_width_invalid")
            val printer = JSONObject().put("id", UUID.randomUUID().toString()).put("device_id", session.getString("device_id")).put("name", body.getString("name").trim())
                .put("connection_type", body.getString("connection_type")).put("ip_address", body.opt("ip_address") ?: JSONObject.NULL)
                .put("port", body.opt("port") ?: JSONObject.NULL).put("paper_width_mm", body.getInt("paper_width_mm")).put("metadata", body.optJSONObject("metadata") ?: JSONObject())
            store.getJSONArray("printers").put(printer)
            JSONObject().put("printer", printer)
        },
        "POST /api/pos/native-print/printers/remove" to { call ->
            val session = branchSession(call, call.body.optString("branch_id"))
            val deviceIds = rows("devices").filter { it.getString("branch_id") == session.getString("branch_id") }.map { it.getString("id") }.toSet()
            val index = rows("printers").indexOfFirst { it.getString("id") == call.body.optString("printer_id") && it.getString("device_id") in deviceIds }
            if (index < 0) throw ApiError(404, "printer_not_found")
            store.getJSONArray("printers").remove(index)
            JSONObject().put("removed", true)
        },
        "GET /api/pos/settings/branches" to { call ->
            val session = branchSession(call, call.query["branch_id"])
            JSONObject().put("branches", JSONArray(rows("branches").map(::settingsBranch))).put("can_manage", privileged(session))
        },
        "POST /api/pos/settings/branches/save" to { call ->
            managerSession(call)
            val source = call.body.optJSONObject("branch") ?: JSONObject()
            val code = source.optString("code").trim()
            val name = source.optString("name").trim()
            if (code.isEmpty() || name.isEmpty()) throw ApiError(422, "branch_code_and_name_required")
            val id = source.optString("id")
            if (rows("branches").any { it.getString("code").equals(code, ignoreCase = true) && it.getString("id") != id }) throw ApiError(409, "branch_code_taken")
            val branch = if (id.isBlank()) JSONObject().put("id", UUID.randomUUID().toString()).also { store.getJSONArray("branches").put(it) } else branch(id)
            branch.put("code", code).put("name", name).put("address", source.optString("address").trim()).put("active", source.optBoolean("active", true))
            JSONObject().put("branch", settingsBranch(branch))
        },
        "POST /api/pos/settings/branches/deactivate" to { call ->
            val session = managerSession(call)
            val branch = branch(call.body.optString("target_branch_id"))
            if (branch.getString("id") == session.getString("branch_id")) throw ApiError(409, "current_branch")
            branch.put("active", false)
            JSONObject().put("branch", settingsBranch(branch))
        },
        "GET /api/pos/settings/devices" to { call ->
            branchSession(call, call.query["branch_id"])
            JSONObject().put("devices", JSONArray(rows("devices").map(::settingsDevice)))
        },
        "POST /api/pos/settings/devices/save" to { call ->
            managerSession(call)
            val source = call.body.optJSONObject("device") ?: JSONObject()
            val code = source.optString("code").trim()
            val name = source.optString("name").trim()
            if (code.isEmpty() || name.isEmpty()) throw ApiError(422, "device_code_and_name_required")
            val branchId = branch(source.optString("branch_id")).getString("id")
            val id = source.optString("id")
            if (rows("devices").any { it.getString("code").equals(code, ignoreCase = true) && it.getString("id") != id }) throw ApiError(409, "device_code_taken")
            val device = if (id.isBlank()) JSONObject().put("id", UUID.randomUUID().toString()).also { store.getJSONArray("devices").put(it) }
                else rows("devices").firstOrNull { it.getString("id") == id } ?: throw ApiError(404, "device_not_found")
            device.put("branch_id", branchId).put("code", code).put("name", name).put("device_type", source.optString("device_type", "pos"))
                .put("status", source.optString("status", "active")).put("locked", source.optBoolean("locked"))
                .put("counter_name", source.optString("counter_name").trim()).put("location", source.optString("location").trim())
            JSONObject().put("device", settingsDevice(device))
        },
        "POST /api/pos/settings/devices/delete" to { call ->
            managerSession(call)
            val id = call.body.optString("device_id")
            val index = rows("devices").indexOfFirst { it.getString("id") == id }
            if (index < 0) throw ApiError(404, "device_not_found")
            if (sessions.values.any { it.getString("device_id") == id }) throw ApiError(409, "device_in_use")
            store.getJSONArray("devices").remove(index)
            JSONObject().put("deleted", true)
        },
        "GET /api/pos/tax-settings" to { call ->
            branchScoped(call)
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
            val session = branchScoped(call)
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
        "GET /api/pos/payment-accounts/active" to { call ->
            val session = checkoutSession(call).also { if (it.getString("branch_id") != call.query["branch_id"]) throw ApiError(403, "branch_scope_mismatch") }
            JSONObject().put("accounts", JSONArray(activeAccounts(session.getString("branch_id")).map { JSONObject(it.toString()) }))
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
        https.createContext("/native-releases/") { exchange -> exchange.use { serveStableApk(it) } }
        https.start()
        server = https
        return this
    }

    fun stop() = server?.stop(0)

    /** Admin call: the head office publishes a news item to the store now, with no image or link. */
    fun addNews(title: String, body: String): JSONObject = synchronized(this) {
        JSONObject().put("id", UUID.randomUUID().toString()).put("title", title).put("body", body)
            .put("published_at", java.time.Instant.now().toString()).put("image_url", JSONObject.NULL).put("link_url", JSONObject.NULL)
            .also { news += it }
    }

    /**
     * Admin call: IT approves a package request that carries its payment evidence, in whichever store
     * it was made. The store's package then runs a new cycle from now and unlocks; nothing else
     * approves a request.
     */
    fun approveSubscriptionRequest(id: String): Unit = synchronized(this) {
        val owner = (listOf(this) + otherStores).first { server -> server.subscriptionRequests.any { it.getString("id") == id } }
        val request = owner.subscriptionRequests.first { it.getString("id") == id }
        if (request.getString("status") != "under_review" || !request.optBoolean("has_evidence")) throw ApiError(409, "request_not_reviewable")
        request.put("status", "approved")
        val cycle = java.time.Duration.ofDays(if (request.optString("billing_interval") == "yearly") 365 else 30)
        owner.store.getJSONObject("subscription").put("locked", false).put("package_name", request.getString("package_name"))
            .put("expires_at", java.time.Instant.now().plus(cycle).toString())
    }

    /** Admin call: publishes a stable build of the app, its APK and the SHA-256 the app checks it against (the APK's own unless given). */
    fun publishStableRelease(versionCode: Long, versionName: String, apk: ByteArray, sha256: String = hex(MessageDigest.getInstance("SHA-256").digest(apk))): Unit =
        synchronized(this) {
            stableApk = apk
            stableRelease = JSONObject().put("version_code", versionCode).put("version_name", versionName)
                .put("apk_url", "https://pos.example/native-releases/zenlelix-pos-$versionCode.apk").put("sha256", sha256)
        }

    /**
     * Admin call: a customer's phone on the table-order page of [orderUrl] sends an order, a staff call
     * or a checkout request to the cashier; refused once the QR has expired or its bill has closed.
     */
    fun tableOrderEvent(orderUrl: String, eventType: String, itemCount: Int = 0, subtotal: String? = null): JSONObject = synchronized(this) {
        val qr = tableOrderQrs.firstOrNull { it.getString("order_url") == orderUrl } ?: throw ApiError(404, "table_qr_not_found")
        val now = java.time.Instant.now()
        if (!java.time.Instant.parse(qr.getString("expires_at")).isAfter(now)) throw ApiError(410, "table_qr_expired")
        val table = rows("zones").flatMap { rows("tables", it) }.firstOrNull { it.optString("session_id") == qr.getString("table_session_id") }
            ?: throw ApiError(410, "table_qr_closed")
        if (eventType !in setOf("order", "call_staff", "request_checkout")) throw ApiError(422, "event_type_invalid")
        JSONObject().put("order_id", UUID.randomUUID().toString()).put("branch_id", qr.getString("branch_id")).put("table_id", table.getString("id"))
            .put("event_type", eventType).put("item_count", itemCount).put("subtotal", subtotal ?: JSONObject.NULL).put("created_at", now.toString())
            .put("table", JSONObject().put("table_code", table.getString("code"))).also { qrEvents += it }
    }

    /** Admin call: the store's package comes to include these features, as when the head office approves a package change. */
    fun includeInPackage(vararg features: String): Unit = synchronized(this) {
        features.forEach { store.getJSONObject("entitlements").getJSONObject("features").put(it, true) }
    }

    private fun respond(exchange: HttpExchange) {
        if (exchange.requestMethod == "GET" && exchange.requestURI.path.startsWith("/media/")) return respondMedia(exchange)
        val (status, payload) = try {
            val call = Call(exchange)
            // The PromptPay proxy answers with the QR's PNG itself; its refusals come in the envelope.
            if (exchange.requestMethod == "POST" && exchange.requestURI.path == "/api/pos/promptpay-qr-proxy") {
                val png = synchronized(this) { storeOf(call).promptPayQr(call) }
                exchange.responseHeaders.add("Content-Type", "image/png")
                exchange.sendResponseHeaders(200, png.size.toLong())
                return exchange.responseBody.write(png)
            }
            val data = synchronized(this) {
                val owner = storeOf(call)
                val route = owner.routes["${exchange.requestMethod} ${exchange.requestURI.path}"]
                    ?: owner.routes["${exchange.requestMethod} ${exchange.requestURI.path.substringBeforeLast('/')}/{id}"] ?: throw ApiError(404, "not_found")
                route(call)
            }
            200 to JSONObject().put("data", data).put("error", JSONObject.NULL)
        } catch (error: ApiError) {
            error.status to JSONObject().put("data", JSONObject.NULL).put("error", JSONObject().put("code", error.code))
        }
        val bytes = payload.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** A news image by its file name, or a product photo of the seed as a PNG in the product's image colour; 404 for any other. */
    private fun respondMedia(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val bytes = if (path.startsWith("/media/news/")) File(newsImages, path.substringAfterLast('/')).takeIf { it.isFile }?.readBytes()
        else synchronized(this) { rows("products").firstOrNull { it.optString("image_url") == "https://pos.example$path" } }?.let { product ->
            val image = java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = java.awt.Color.decode(product.optString("image_color", "#808080")); fillRect(0, 0, 96, 96); dispose() }
            java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
        bytes?.let(exchange.responseBody::write)
    }

    /** The store a call is for: the other store that issued its cookie or whose code it looks up; else this one. */
    private fun storeOf(call: Call): PosWebServer = otherStores.firstOrNull { other ->
        if (call.exchange.requestURI.path == "/api/pos/store-lookup") call.body.optString("store_code").trim().equals(other.store.getString("code"), ignoreCase = true)
        else call.cookies["pos_session_id"]?.let(other.sessions::containsKey) == true || call.cookies["pos_entry_id"]?.let(other.entries::containsKey) == true
    } ?: this

    private fun serveStableApk(exchange: HttpExchange) {
        val apk = synchronized(this) { stableApk.takeIf { stableRelease?.getString("apk_url")?.endsWith(exchange.requestURI.path) == true } }
        if (apk == null) return exchange.sendResponseHeaders(404, -1)
        exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        exchange.sendResponseHeaders(200, apk.size.toLong())
        exchange.responseBody.write(apk)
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

    /**
     * The session a transfer checkout runs in: without a session cookie there is none, a cookie that
     * names no session has expired, a locked package shuts the checkout and the role must be allowed to sell.
     */
    private fun checkoutSession(call: Call): JSONObject {
        val session = sessions[call.cookies["pos_session_id"] ?: throw ApiError(401, "missing_pos_session")] ?: throw ApiError(401, "session_expired")
        if (store.getJSONObject("subscription").optBoolean("locked")) throw ApiError(403, "subscription_access_locked")
        if (!session.optBoolean("can_sell")) throw ApiError(403, "permission_denied")
        return session
    }

    /** The branch's active transfer accounts: one set for every branch first, as the settings page says all branches then use it, then the branch's own. */
    private fun activeAccounts(branchId: String): List<JSONObject> =
        paymentAccounts.filter { it.getBoolean("active") && (it.getBoolean("applies_to_all_branches") || it.getString("branch_id") == branchId) }
            .sortedByDescending { it.getBoolean("applies_to_all_branches") }

    /** The PNG QR the proxy renders for a path /<PromptPay id>/<amount>, for an active account of the session's branch. */
    private fun promptPayQr(call: Call): ByteArray {
        val session = checkoutSession(call)
        val (id, amount) = Regex("/(\\d{9,15})/(\\d+\\.\\d{2})").matchEntire(call.body.optString("path"))?.destructured
            ?.takeIf { it.component2().toBigDecimal().signum() > 0 } ?: throw ApiError(422, "promptpay_qr_path_invalid")
        if (activeAccounts(session.getString("branch_id")).none { it.getString("promptpay_id") == id }) throw ApiError(422, "promptpay_qr_account_invalid")
        val matrix = com.google.zxing.qrcode.QRCodeWriter().encode(promptPayPayload(id, amount), com.google.zxing.BarcodeFormat.QR_CODE, 264, 264)
        val image = java.awt.image.BufferedImage(matrix.width, matrix.height, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }

    /**
     * The PromptPay text a bank app reads (EMVCo): a phone as 0066 and its number, a 13-digit tax id
     * or a 15-digit e-wallet id, the amount in baht, and the CRC-16/CCITT of it all.
     */
    private fun promptPayPayload(id: String, amount: String): String {
        fun field(tag: String, value: String) = tag + "%02d".format(value.length) + value
        val proxy = when (id.length) { 13 -> field("02", id); 15 -> field("03", id); else -> field("01", ("66" + id.removePrefix("0")).padStart(13, '0')) }
        val text = field("00", "01") + field("01", "12") + field("29", field("00", "A000000677010111") + proxy) +
            field("53", "764") + field("54", amount) + field("58", "TH") + "6304"
        var crc = 0xFFFF
        text.forEach { char ->
            crc = crc xor (char.code shl 8)
            repeat(8) { crc = (if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1) and 0xFFFF }
        }
        return text + "%04X".format(crc)
    }

    /** A pending order of the session's branch that the body names at the total it expects, ready to be paid. */
    private fun payableOrder(call: Call): JSONObject {
        val session = branchSession(call, call.body.optString("branch_id"))
        val order = rows("orders").firstOrNull { it.getString("id") == call.body.optString("order_id") && it.optString("branch_id") == session.getString("branch_id") }
            ?: throw ApiError(404, "order_not_found")
        when (order.optString("status")) {
            "pending" -> Unit
            "completed" -> throw ApiError(409, "order_already_paid")
            else -> throw ApiError(409, "order_not_payable")
        }
        if (typedCash(call.body, "expected_total").compareTo(money(order.opt("total"))) != 0) throw ApiError(409, "order_total_changed")
        return order
    }

    /** A completed bill of the session's branch, named by the body's order_id. */
    private fun branchOrder(session: JSONObject, body: JSONObject): JSONObject {
        if (body.optString("branch_id") != session.getString("branch_id")) throw ApiError(403, "branch_scope_mismatch")
        return rows("orders").firstOrNull { it.getString("id") == body.optString("order_id") && it.getString("branch_id") == session.getString("branch_id") && it.getString("status") == "completed" }
            ?: throw ApiError(404, "order_not_found")
    }

    /** A seed order as a receipt-history record, in the camelCase the receipts endpoint answers with. */
    private fun receiptRecord(order: JSONObject): JSONObject = JSONObject().put("orderId", order.getString("id")).put("orderNo", order.getString("order_no"))
        .put("status", order.getString("status")).put("createdAt", order.getString("created_at")).put("orderType", order.getString("order_type"))
        .put("totalAmount", order.getString("total")).put("paidTotal", order.getString("paid_total")).put("paymentMethods", order.getJSONArray("payment_methods"))
        .put("cashReceived", order.getString("cash_received")).put("changeAmount", order.getString("change")).put("discountAmount", order.getString("discount"))
        .put("subtotal", order.getString("subtotal")).put("items", order.getJSONArray("items")).put("cashierName", order.getString("cashier_name"))

    /** An order as its state is read back: number, status, shift, total, what is paid and when it was made. */
    private fun orderSnapshot(order: JSONObject): JSONObject = JSONObject().put("id", order.getString("id")).put("order_no", order.getString("order_no"))
        .put("status", order.getString("status")).put("shift_id", order.opt("shift_id") ?: JSONObject.NULL).put("total", order.getString("total"))
        .put("paid_total", order.getString("paid_total")).put("created_at", order.getString("created_at"))

    /** A product as the catalog lists it for one branch: category name, that branch's stock. */
    private fun catalogProduct(product: JSONObject, branchId: String): JSONObject {
        val stock = (product.optJSONObject("stock") ?: store.optJSONObject("product_stock")?.optJSONObject(product.getString("id")))?.opt(branchId)
        return JSONObject().put("id", product.getString("id")).put("name", product.getString("name")).put("sku", product.optString("sku"))
            .put("category", rows("categories").firstOrNull { it.getString("id") == product.optString("category_id") }?.getString("name").orEmpty())
            .put("price", product.getString("price")).put("special_price", product.opt("special_price") ?: JSONObject.NULL).put("stock", stock ?: JSONObject.NULL)
            .put("mode", product.optString("mode", "unit_only")).put("active", product.optBoolean("active", true)).put("recommended", product.optBoolean("recommended"))
            .put("updated_at", product.optString("updated_at"))
    }

    /** The branch a catalog change is for, once the session's role may make it. */
    private fun catalogEditor(call: Call): String {
        if (!privileged(session(call)!!)) throw ApiError(403, "permission_denied")
        return branch(call.body.optString("branch_id")).getString("id")
    }

    /** The id of the category by that name, which is added when there is none. */
    private fun categoryId(name: String): String {
        val trimmed = name.trim().ifEmpty { throw ApiError(422, "category_required") }
        rows("categories").firstOrNull { it.getString("name") == trimmed }?.let { return it.getString("id") }
        val id = UUID.randomUUID().toString()
        store.getJSONArray("categories").put(JSONObject().put("id", id).put("name", trimmed))
        return id
    }

    /** A baht amount, not negative, with at most two decimals, as "12.50"; null when it is not one. */
    private fun moneyText(text: String): String? =
        text.trim().toBigDecimalOrNull()?.takeIf { it.signum() >= 0 && it.stripTrailingZeros().scale() <= 2 }?.setScale(2)?.toPlainString()

    /** The package the store is on, as the seed's packages list it. */
    private fun currentPlan(): JSONObject? = rows("subscription_packages").firstOrNull { it.getString("name") == store.getJSONObject("subscription").getString("package_name") }

    /** Whether the bytes are a JPEG, PNG or WebP image, by their signature. */
    private fun image(bytes: ByteArray): Boolean {
        fun starts(vararg signature: Int) = bytes.size > signature.size && signature.indices.all { bytes[it] == signature[it].toByte() }
        return starts(0xFF, 0xD8, 0xFF) || starts(0x89, 0x50, 0x4E, 0x47) || (starts(0x52, 0x49, 0x46, 0x46) && bytes.size > 12 && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP")
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** The parts of a multipart/form-data body, by name. */
    private fun multipart(call: Call): Map<String, ByteArray> =
        call.parts?.mapValues { it.value.second } ?: throw ApiError(400, "multipart_required")

    private fun openShiftOf(deviceId: String): JSONObject? = rows("shifts").firstOrNull { it.getString("device_id") == deviceId }

    private fun shiftBranch(shift: JSONObject): String =
        shift.optString("branch_id").ifBlank { rows("devices").first { it.getString("id") == shift.getString("device_id") }.getString("branch_id") }

    /** The shift's orders: those it names, or else the branch's orders made while it was open. */
    private fun shiftMetrics(shift: JSONObject): JSONObject {
        val openedAt = java.time.Instant.parse(shift.getString("opened_at"))
        val closedAt = shift.optString("closed_at").takeIf { it.isNotBlank() }?.let(java.time.Instant::parse)
        val orders = reportOrders().filter { order ->
            if (order.optString("shift_id").isNotBlank()) order.optString("shift_id") == shift.getString("id")
            else order.optString("branch_id") == shiftBranch(shift) && java.time.Instant.parse(reportOrderAt(order)).let { !it.isBefore(openedAt) && (closedAt == null || it.isBefore(closedAt)) }
        }
        val (cancelled, completed) = orders.partition(::reportCancelled)
        fun total(kind: String?) = reportMoney(completed.filter { kind == null || reportPaymentKind(it) == kind }.fold(java.math.BigDecimal.ZERO) { sum, it -> sum + reportDecimal(it, "total") })
        return JSONObject().put("order_count", completed.size).put("cancelled_order_count", cancelled.size).put("sales_total", total(null))
            .put("cash_total", total("cash")).put("transfer_total", total("transfer"))
    }

    /** The orders in one shape, whether their keys are camelCase or snake_case; an order without a valid time is left out. */
    private fun reportOrders(): List<JSONObject> = rows("orders").mapNotNull { order ->
        fun pick(camel: String, snake: String): Any? = listOf(camel, snake).firstNotNullOfOrNull { key -> order.opt(key)?.takeIf { it != JSONObject.NULL } }
        val at = runCatching { java.time.Instant.parse(pick("createdAt", "created_at").toString()) }.getOrNull() ?: return@mapNotNull null
        JSONObject().putOpt("branch_id", pick("branchId", "branch_id")).putOpt("shift_id", pick("shiftId", "shift_id")).putOpt("status", pick("status", "status"))
            .put("created_at", at.toString()).putOpt("total", pick("totalAmount", "total")).putOpt("subtotal", pick("subtotal", "subtotal"))
            .putOpt("discount", pick("discountAmount", "discount")).putOpt("tax", pick("taxAmount", "tax"))
            .putOpt("payment_methods", pick("paymentMethods", "payment_methods")).putOpt("items", pick("items", "items"))
    }

    private fun reportOrderAt(order: JSONObject): String = order.getString("created_at")

    private fun reportCancelled(order: JSONObject) = order.optString("status") in setOf("cancelled", "voided", "void", "deleted")

    /** The bucket an order's money goes to, by its first payment method. */
    private fun reportPaymentKind(order: JSONObject): String = when (order.optJSONArray("payment_methods")?.optString(0)) {
        "cash" -> "cash"
        "card", "credit_card" -> "card"
        else -> "transfer"
    }

    private fun reportDay(instant: String): java.time.LocalDate = java.time.Instant.parse(instant).atZone(java.time.ZoneId.of("Asia/Bangkok")).toLocalDate()

    private fun reportDays(call: Call): ClosedRange<java.time.LocalDate> {
        val days = runCatching { java.time.LocalDate.parse(call.query["from"])..java.time.LocalDate.parse(call.query["to"]) }.getOrNull()
        return days?.takeIf { !it.isEmpty() } ?: throw ApiError(422, "invalid_date_range")
    }

    private fun reportDecimal(source: JSONObject, key: String): java.math.BigDecimal =
        source.optString(key).takeIf { it.isNotBlank() && it != "null" }?.let { runCatching { java.math.BigDecimal(it) }.getOrNull() } ?: java.math.BigDecimal.ZERO

    private fun reportMoney(value: java.math.BigDecimal): String = value.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()

    /** A cash amount the cashier typed: baht with at most two decimals, not negative. */
    private fun typedCash(body: JSONObject, key: String): java.math.BigDecimal =
        runCatching { java.math.BigDecimal(body.getString(key)) }.getOrNull()?.takeIf { it.signum() >= 0 && it.scale() <= 2 } ?: throw ApiError(422, "invalid_amount")

    private fun money(value: Any?): java.math.BigDecimal =
        value?.takeIf { it != JSONObject.NULL }?.toString()?.toBigDecimalOrNull()?.setScale(2, java.math.RoundingMode.HALF_UP) ?: java.math.BigDecimal("0.00")

    /** A completed bill of the session's branch, by id. */
    private fun billOfBranch(session: JSONObject, id: String): JSONObject =
        rows("orders").firstOrNull { it.getString("id") == id && it.optString("branch_id") == session.getString("branch_id") && it.optString("status") == "completed" }
            ?: throw ApiError(404, "order_not_found")

    /** The branch's next bill number of the Bangkok day: its code, the date and a running number. */
    private fun nextOrderNo(branch: JSONObject, now: java.time.Instant): String {
        val prefix = branch.getString("code") + "-" + now.atZone(java.time.ZoneId.of("Asia/Bangkok")).toLocalDate().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE) + "-"
        return prefix + "%04d".format(rows("orders").count { it.optString("order_no").startsWith(prefix) } + 1)
    }

    /** Queues text on the receipt printer of the session's device, as the test page is queued. */
    private fun queueReceiptPrint(session: JSONObject, role: String, text: String): String {
        val printer = rows("printers").firstOrNull { it.getString("device_id") == session.getString("device_id") } ?: throw ApiError(409, "receipt_printer_not_configured")
        val job = JSONObject().put("id", UUID.randomUUID().toString()).put("device_id", session.getString("device_id")).put("status", "queued")
            .put("printer_role", role).put("payload", JSONObject().put("text", text)).put("printer", printer)
        printJobs.add(job)
        return job.getString("id")
    }

    /**
     * One cart line as the order keeps it, priced here: the product's regular or special price and
     * the deltas of its options, which must be the product's and within each group's bounds.
     */
    private fun takeawayItem(line: JSONObject): JSONObject {
        val product = rows("products").firstOrNull { it.getString("id") == line.optString("product_id") && it.optBoolean("active", true) }
            ?: throw ApiError(409, "product_unavailable")
        val quantity = line.optInt("quantity").takeIf { it in 1..999 } ?: throw ApiError(422, "quantity_invalid")
        val choice = line.optJSONObject("native_choice")
        val base = if (choice?.optString("price_kind") == "special") product.opt("special_price")?.takeIf { it != JSONObject.NULL }?.let { money(it) }
            ?: throw ApiError(409, "special_price_unavailable") else money(product.opt("price"))
        val chosen = choice?.optJSONArray("modifier_option_ids")?.let { ids -> List(ids.length()) { ids.getString(it) } }.orEmpty()
        val groups = rows("modifier_groups", product)
        val options = groups.flatMap { rows("options", it) }
        if (chosen.any { id -> options.none { it.getString("id") == id } }) throw ApiError(422, "options_invalid")
        groups.forEach { group ->
            val single = group.optString("selection_type") == "single"
            val required = group.optBoolean("is_required")
            val picked = rows("options", group).count { it.getString("id") in chosen }
            val least = if (required) maxOf(1, group.optInt("min_select", 1)) else group.optInt("min_select", 0)
            val most = group.optInt("max_select", if (single) 1 else rows("options", group).size)
            if (!(picked == 0 && !required) && picked < least || picked > most || (single && picked > 1)) throw ApiError(422, "options_invalid")
        }
        val unit = options.filter { it.getString("id") in chosen }.fold(base) { sum, option -> sum + money(option.opt("price_delta")) }
        if (money(line.opt("unit_price")).compareTo(unit) != 0) throw ApiError(409, "price_changed")
        return JSONObject().put("product_id", product.getString("id")).put("name", product.getString("name")).put("quantity", quantity)
            .put("unit_price", reportMoney(unit)).put("notes", line.opt("notes") ?: JSONObject.NULL)
    }

    /** The device's cash drawer: it opens through the receipt printer assigned to the device. */
    private fun cashDrawer(session: JSONObject): JSONObject {
        val printer = rows("printers").firstOrNull { it.getString("device_id") == session.getString("device_id") }
        return JSONObject().put("configured", printer != null).put("ready", printer != null)
            .put("reason", if (printer == null) "drawer_route_not_ready" else "ready")
            .put("selected_mode", if (printer == null) JSONObject.NULL else "printer_kick").put("printer_name", printer?.getString("name") ?: JSONObject.NULL)
    }

    private fun taxProfileRow(profile: JSONObject): JSONObject {
        val issued = taxInvoices.filter { it.getString("profile_id") == profile.getString("id") }
        return JSONObject(profile.toString()).put("invoice_count", issued.size).put("last_issued_at", issued.maxOfOrNull { it.getString("issued_at") } ?: JSONObject.NULL)
    }

    /** The signed-in session, when the request names its branch. */
    private fun branchSession(call: Call, branchId: String?): JSONObject =
        session(call)!!.also { if (branchId != it.getString("branch_id")) throw ApiError(403, "branch_scope_mismatch") }

    /** A table as the floor lists it, with its zone and its open bill: the order number and how many lines went to the kitchen. */
    private fun diningTable(zone: JSONObject, table: JSONObject): JSONObject {
        val order = diningOrder(table)
        return JSONObject().put("id", table.getString("id")).put("zone_id", zone.getString("id")).put("code", table.getString("code"))
            .put("name", table.optString("name", table.getString("code"))).put("capacity", table.optInt("seats"))
            .put("status", table.optString("status", "available")).put("session_id", table.opt("session_id") ?: JSONObject.NULL)
            .put("order_id", table.opt("order_id") ?: JSONObject.NULL)
            .put("zone_name", zone.getString("name")).put("section", table.optString("section"))
            .put("bill_no", order?.getString("order_no") ?: JSONObject.NULL)
            .put("active_orders", order?.let { rows("items", it).count { item -> item.optBoolean("kitchen_dispatched") } } ?: 0)
    }

    /** A table of the session's branch with its zone, by id. */
    private fun branchTable(session: JSONObject, tableId: String): Pair<JSONObject, JSONObject> =
        rows("zones").filter { it.getString("branch_id") == session.getString("branch_id") }
            .flatMap { zone -> rows("tables", zone).map { zone to it } }.firstOrNull { it.second.getString("id") == tableId } ?: throw ApiError(404, "table_not_found")

    /** The table of the session's branch that holds this open table session; null once the bill is closed. */
    private fun sessionTable(session: JSONObject, tableSessionId: String): JSONObject? =
        rows("zones").filter { it.getString("branch_id") == session.getString("branch_id") }.flatMap { rows("tables", it) }
            .firstOrNull { tableSessionId.isNotBlank() && it.optString("session_id") == tableSessionId }

    /** The order of the table's open bill, once lines were sent to it. */
    private fun diningOrder(table: JSONObject): JSONObject? =
        table.optString("order_id").takeIf { it.isNotBlank() }?.let { id -> rows("orders").firstOrNull { it.getString("id") == id } }

    /** The table's bill as the order screen reads it; an open session never holds a paid bill, which frees the table. */
    private fun diningBill(table: JSONObject): JSONObject {
        val order = diningOrder(table)
        val open = table.has("session_id")
        return JSONObject().put("session_id", table.opt("session_id") ?: JSONObject.NULL)
            .put("session_status", if (!open) JSONObject.NULL else if (order == null) "open" else "ordering")
            .put("order_id", order?.getString("id") ?: JSONObject.NULL).put("order_no", order?.getString("order_no") ?: JSONObject.NULL)
            .put("order_status", order?.getString("status") ?: JSONObject.NULL).put("lines", JSONArray(order?.let { rows("items", it) }.orEmpty()))
            .put("paid", false).put("total", order?.getString("subtotal") ?: "0.00").put("discount", "0.00")
    }

    /** The table is free again: its session, order and status go. */
    private fun closeTableSession(table: JSONObject) {
        listOf("session_id", "order_id", "status", "opened_at").forEach(table::remove)
    }

    /** Refused unless the store's package includes the feature. */
    private fun packageFeature(code: String) {
        if (!store.getJSONObject("entitlements").getJSONObject("features").optBoolean(code)) throw ApiError(403, "feature_not_in_plan")
    }

    /** An owner's or manager's PIN, or the cancel-bill PIN of staff allowed to approve; refused otherwise. */
    private fun cancelApprover(pin: String): JSONObject = rows("employees").firstOrNull { employee ->
        pin.isNotBlank() && employee.optBoolean("active", true) &&
            ((privileged(employee) && employee.getString("pin") == pin) || (employee.optBoolean("can_approve_cancel_bill") && employee.optString("cancel_bill_pin") == pin))
    } ?: throw ApiError(403, "cancel_approval_rejected")

    private fun tableQrPolicy(session: JSONObject, tableId: String): JSONObject {
        val table = rows("zones").filter { it.getString("branch_id") == session.getString("branch_id") }.flatMap { rows("tables", it) }
            .firstOrNull { it.getString("id") == tableId } ?: throw ApiError(404, "table_not_found")
        val policy = tableQrPolicies[tableId] ?: store.getJSONObject("table_qr_policy")
        return JSONObject().put("table_id", tableId).put("table_code", table.getString("code")).put("table_name", table.optString("name", table.getString("code")))
            .put("mode", policy.getString("mode")).put("ttl_minutes", policy.opt("ttl_minutes") ?: JSONObject.NULL)
    }

    private val orderKitchenFlags = listOf("popup_enabled", "kitchen_auto_send_enabled", "kitchen_auto_print_enabled")

    /** The saved flags, and the effective ones: a flag IT has forced (the store's it_forced) takes the forced value. */
    private fun orderKitchenPolicy(branchId: String): JSONObject {
        val defaults = store.getJSONObject("order_kitchen_policy")
        val saved = orderKitchenPolicies[branchId] ?: defaults
        val forced = defaults.optJSONObject("it_forced") ?: JSONObject()
        val policy = JSONObject().put("branch_id", branchId)
        orderKitchenFlags.zip(listOf("popup_forced_by_it", "send_forced_by_it", "print_forced_by_it")).forEach { (flag, forcedKey) ->
            policy.put(flag, saved.optBoolean(flag)).put("effective_$flag", if (forced.has(flag)) forced.getBoolean(flag) else saved.optBoolean(flag))
                .put(forcedKey, forced.has(flag))
        }
        return policy
    }

    /** The session, refused when the branch the call names (query or body) is not the session's. */
    private fun branchScoped(call: Call): JSONObject = branchSession(call, call.query["branch_id"] ?: call.body.optString("branch_id"))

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

    /** Branch and device settings are for owners and managers. */
    private fun managerSession(call: Call): JSONObject {
        val session = branchSession(call, call.body.optString("branch_id"))
        if (!privileged(session)) throw ApiError(403, "permission_denied")
        return session
    }

    private fun settingsBranch(branch: JSONObject): JSONObject =
        JSONObject().put("id", branch.getString("id")).put("code", branch.getString("code")).put("name", branch.getString("name"))
            .put("address", branch.optString("address")).put("active", branch.optBoolean("active", true))

    private fun settingsDevice(device: JSONObject): JSONObject =
        JSONObject().put("id", device.getString("id")).put("branch_id", device.getString("branch_id")).put("code", device.getString("code"))
            .put("name", device.getString("name")).put("device_type", device.optString("device_type", "pos")).put("status", device.optString("status", "active"))
            .put("locked", device.optBoolean("locked")).put("counter_name", device.optString("counter_name")).put("location", device.optString("location"))
            .put("last_seen_at", device.opt("last_seen_at") ?: JSONObject.NULL)

    /** The signed-in session, which must be of the branch the call names. */
    private fun usersManager(call: Call): JSONObject = branchScoped(call).also { if (!privileged(it)) throw ApiError(403, "permission_denied") }

    private fun paymentSettingsOwner(call: Call): JSONObject =
        branchScoped(call).also { if (it.getString("role") != "owner") throw ApiError(403, "permission_denied") }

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
