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
    /** Stop-sale approvals by token: the product and branch an approver's PIN was given for. */
    private val catalogApprovals = mutableMapOf<String, JSONObject>()
    /** Uploaded product photos by product id: sizes and the asset's URLs. */
    val productMedia = mutableMapOf<String, JSONObject>()
    /** Ingredient receipts, as recorded. */
    val ingredientReceipts = mutableListOf<JSONObject>()
    private var server: HttpsServer? = null

    /** A sign-in under way: the store, then branch, employee and PIN as they are given. */
    private class Entry(var branchId: String? = null, var employee: JSONObject? = null, var pinChecked: Boolean = false)

    private class Call(val exchange: HttpExchange) {
        val raw: ByteArray = exchange.requestBody.readBytes()
        val body: JSONObject = raw.toString(Charsets.UTF_8).let { if (it.isBlank() || !it.trimStart().startsWith("{")) JSONObject() else JSONObject(it) }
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
                .put("editable", session.getString("role") in setOf("owner", "manager")).put("branch", JSONObject().put("id", branchId).put("name", branch(branchId).getString("name")))
        },
        "POST /api/pos/catalog/products" to { call ->
            val branchId = catalogEditor(call)
            val body = call.body
            val name = body.optString("name").trim().ifEmpty { throw ApiError(422, "name_required") }
            val price = money(body.optString("store_price")) ?: throw ApiError(422, "invalid_price")
            val stock = body.optDouble("initial_stock_qty", 0.0).takeIf { it >= 0 } ?: throw ApiError(422, "invalid_stock")
            val recipe = rows("recipe_items", body)
            if (body.optBoolean("requires_recipe") && (recipe.isEmpty() || recipe.any { item -> rows("ingredients").none { it.getString("id") == item.optString("ingredient_id") && it.getString("branch_id") == branchId } }))
                throw ApiError(422, "invalid_recipe")
            val product = JSONObject().put("id", UUID.randomUUID().toString()).put("category_id", categoryId(body.optString("category"))).put("name", name).put("price", price)
                .put("delivery_price", money(body.optString("delivery_price").ifBlank { price }) ?: throw ApiError(422, "invalid_delivery_price"))
                .put("special_price", body.optString("special_price").takeIf { it.isNotBlank() }?.let { money(it) ?: throw ApiError(422, "invalid_special_price") } ?: JSONObject.NULL)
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
                row.put("sku", body.optString("sku").trim()).put("category_id", categoryId(body.optString("category"))).put("price", money(body.optString("price")) ?: throw ApiError(422, "invalid_price"))
                    .put("special_price", body.optString("special_price").takeIf { it.isNotBlank() }?.let { money(it) ?: throw ApiError(422, "invalid_special_price") } ?: JSONObject.NULL)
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
            val cost = money(body.optString("total_cost").ifBlank { "0" })?.toDouble() ?: throw ApiError(422, "invalid_cost")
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
        "GET /api/pos/product-media" to { call ->
            session(call)
            val images = JSONObject()
            call.query["ids"].orEmpty().split(",").forEach { id -> productMedia[id]?.let { images.put(id, it.getJSONObject("asset")) } }
            JSONObject().put("images", images)
        },
        "POST /api/pos/product-media/{id}" to { call ->
            val productId = call.exchange.requestURI.path.substringAfterLast('/')
            if (session(call)!!.getString("role") !in setOf("owner", "manager")) throw ApiError(403, "permission_denied")
            rows("products").firstOrNull { it.getString("id") == productId } ?: throw ApiError(404, "catalog_item_not_found")
            val parts = multipart(call)
            branch(parts["branch_id"]?.toString(Charsets.UTF_8).orEmpty())
            val jpeg = { name: String -> parts[name]?.takeIf { it.size > 2 && it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() } ?: throw ApiError(422, "invalid_$name") }
            val asset = JSONObject().put("id", UUID.randomUUID().toString()).put("display_bytes", jpeg("display").size).put("thumbnail_bytes", jpeg("thumbnail").size)
                .put("display_url", "https://pos.example/media/$productId/display.jpg").put("thumbnail_url", "https://pos.example/media/$productId/thumbnail.jpg")
            productMedia[productId] = JSONObject().put("asset", asset)
            JSONObject().put("product_id", productId).put("asset", asset)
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
            val route = routes["${exchange.requestMethod} ${exchange.requestURI.path}"]
                ?: routes["${exchange.requestMethod} ${exchange.requestURI.path.substringBeforeLast('/')}/{id}"] ?: throw ApiError(404, "not_found")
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
        if (session(call)!!.getString("role") !in setOf("owner", "manager")) throw ApiError(403, "permission_denied")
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
    private fun money(text: String): String? =
        text.trim().toBigDecimalOrNull()?.takeIf { it.signum() >= 0 && it.stripTrailingZeros().scale() <= 2 }?.setScale(2)?.toPlainString()

    /** The parts of a multipart/form-data body, by name. */
    private fun multipart(call: Call): Map<String, ByteArray> {
        val boundary = call.exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").ifEmpty { throw ApiError(400, "multipart_required") }
        return String(call.raw, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val name = Regex("name=\"([^\"]+)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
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
