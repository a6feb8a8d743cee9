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
    /** Closed shifts, the seeded ones first; an open shift of the store's "shifts" moves here when it closes. */
    val closedShifts: MutableList<JSONObject> = rows("shift_history").toMutableList()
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
            val branchWide = session.getString("role") in setOf("owner", "manager")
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
            .put("created_at", at.toString()).putOpt("total", pick("totalAmount", "total_amount")).putOpt("subtotal", pick("subtotal", "subtotal"))
            .putOpt("discount", pick("discountAmount", "discount_amount")).putOpt("tax", pick("taxAmount", "tax_amount"))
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
