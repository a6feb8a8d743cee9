/*
 * Talks to the POS web API under one base URL. It turns each action into a JSON request and the
 * JSON reply into Web* value objects. Every public method builds a query string or a JSONObject
 * body and passes it to the private call, which runs on Dispatchers.IO, attaches the default
 * headers and the cookies held in cookieManager, and returns the JSONObject produced by
 * readEnvelope. The session cookie is the state shared across calls: init puts the saved copy into
 * cookieManager, and logout and branch switching clear the saved copy. The top-level parse
 * functions read replies with opt* getters, so most absent fields become empty strings, zeros,
 * false or null; the get* reads throw instead, and so does anything that call rethrows.
 */
package com.zenlelix.pos.next.core.webpos

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.zenlelix.pos.next.R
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
class WebPosClient(base: String, private val context: Context) {
    internal val base = base.trimEnd('/')
    /**
     * A null store gives CookieManager its default in-memory CookieStore. ACCEPT_ALL lets put
     * store any cookie whatever its domain. call reads the cookies back by request URI and sends
     * them with each request.
     */
    internal val cookieManager = CookieManager(null, CookiePolicy.ACCEPT_ALL)
    /**
     * If the secure store cannot be built, runCatching turns that into null and the client keeps
     * cookies only in memory. Every later use goes through ?., so restore and clear are then
     * skipped.
     */
    internal val secureSessionStore: SecurePosSessionCookieStore? =
        runCatching { SecurePosSessionCookieStore(context) }.getOrNull()

    /**
     * The restored value is handed to cookieManager.put as if it were a Set-Cookie response header
     * for the base URI, so the next call's cookieManager.get finds it for any path under that
     * base. Nothing is put when restore yields null.
     */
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
        // When the logout request fails, call throws here, before the two lines below run, so the
        // local cookies survive a failed logout. "revoked" is false when the reply lacks it.
        val revoked = call("POST", "/api/pos/logout", JSONObject()).optBoolean("revoked")
        // Both copies must go. A cookie left in the secure store would be put back by init the
        // next time a client is built, and one left in cookieManager would keep being sent by this
        // instance.
        secureSessionStore?.clear()
        cookieManager.cookieStore.removeAll()
        return revoked
    }

    /** Starts a sign-in: the store with its branches, by its store code. */
    suspend fun findStore(storeCode: String): WebStore =
        parseStore(call("POST", "/api/pos/store-lookup", JSONObject().put("store_code", storeCode)).getJSONObject("store"))

    /**
     * The reply is ignored. The chosen branch lives on the server side of the cookie session, and
     * a refusal reaches the caller only as whatever call throws.
     */
    suspend fun selectEntryBranch(branchId: String) {
        call("POST", "/api/pos/entry-branch", JSONObject().put("branch_id", branchId))
    }

    /**
     * getJSONObject throws a JSONException when the reply has no "employee" object. Inside it,
     * missing id, name or code fields read as empty strings.
     */
    suspend fun verifyEmployee(employeeCode: String): WebEmployee =
        call("POST", "/api/pos/entry-employee", JSONObject().put("employee_code", employeeCode)).getJSONObject("employee").let {
            WebEmployee(it.optString("id"), it.optString("name"), it.optString("code"))
        }

    /**
     * The PIN travels only in the JSON body, never in the URL, so the slow-request log in call,
     * which prints only the path, cannot contain it. Nothing is returned; a rejection surfaces as
     * the exception from call.
     */
    suspend fun verifyEmployeePin(pin: String) {
        call("POST", "/api/pos/entry-pin", JSONObject().put("pin", pin))
    }

    /**
     * Reads the devices the entry flow may claim, together with whether entry is allowed at all. A
     * reply without "devices" gives an empty list rather than an error.
     */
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
                // The isNull check stops optString from turning a JSON null in current_user_name
                // into text; such a device gets a null currentUserName.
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
                // entryDenial is built only when the reply carries an "entry_denial" object. A
                // blank expires_at becomes null, so callers can test for absence rather than an
                // empty string.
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

    /** While entry is denied for the package: what is due, the company's account and a token to pay it with. */
    suspend fun preEntrySubscriptionCheckout(): WebPreEntryCheckout {
        // getJSONObject makes a reply without "checkout" throw. The fields inside use defaults
        // instead: amount 0.0 when absent, currency "THB" when blank, and an issuer with empty
        // fields when "issuer" is missing.
        val data = call("GET", "/api/pos/entry-subscription/checkout").getJSONObject("checkout")
        return WebPreEntryCheckout(
            token = data.optNullableString("token"),
            packageId = data.optString("package_id"),
            packageName = data.optString("package_name"),
            amount = data.optDouble("amount", 0.0),
            currency = data.optString("currency").ifBlank { "THB" },
            billingInterval = data.optString("billing_interval"),
            issuer = parseSubscriptionIssuer(data.optJSONObject("issuer") ?: JSONObject()),
            pendingReviewStatus = data.optNullableString("pending_review_status"),
            pendingReviewHasEvidence = data.optBoolean("pending_review_has_evidence"),
            canAttachEvidence = data.optBoolean("can_attach_evidence"),
        )
    }

    /** Sends the payment slip for that checkout as a multipart form; IT reviews it before entry is allowed. */
    suspend fun submitPreEntrySubscriptionCheckout(token: String, slip: WebSubscriptionSlip): WebSubscriptionSubmitResult =
        parseSubscriptionSubmitResult(callMultipart("/api/pos/entry-subscription/checkout", slip, 10_000, 60_000, mapOf("checkout_token" to token)))

    /** Claims a cashier device of the chosen branch; the session cookie comes with the reply. */
    suspend fun claimDevice(deviceId: String, overrideInUse: Boolean): WebPosSession =
        parseSession(call("POST", "/api/pos/claim-device", JSONObject().put("device_id", deviceId).put("override_in_use", overrideInUse)).getJSONObject("session"))

    /**
     * fresh is written into the query as the literal true or false, and the branch id is
     * form-encoded by queryValue. A reply without "entitlements" throws.
     */
    suspend fun posEntitlements(session: WebPosSession, fresh: Boolean): WebPosEntitlements {
        // booleans() turns each of features, menu_policy and optical_more_access into a
        // key-to-flag map, and into an empty map when the object is absent. Sales modes left out
        // of the reply read as false.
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
        // The store is parsed before the stored cookie is cleared, so a failed switch, which
        // throws from call or getJSONObject, leaves the saved session in place. Only the secure
        // store is cleared here; cookieManager still holds this instance's cookies.
        val store = parseStore(call("POST", "/api/pos/switch-branch", JSONObject()).getJSONObject("store"))
        secureSessionStore?.clear()
        return store
    }

    /**
     * Registers the push token for this installation and branch. installationId is the key that
     * unregisterNativeQrPush later sends to remove the same registration.
     */
    suspend fun registerNativeQrPush(session: WebPosSession, installationId: String, token: String, packageName: String) {
        call("POST", "/api/pos/native-push/register", JSONObject().put("branch_id", session.branchId)
            .put("installation_id", installationId).put("token", token).put("package_name", packageName))
    }

    /**
     * Sends the same branch and installation pair that registerNativeQrPush used; the token is not
     * needed to remove it.
     */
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
        context,
    )

    /**
     * The flag reads false when the reply has no "enabled" field.
     */
    suspend fun androidDeveloperPolicyEnabled(session: WebPosSession): Boolean =
        call("GET", "/api/pos/android-developer-policy?branch_id=${queryValue(session.branchId)}").optBoolean("enabled")

    /** The newest stable release of an app package (version_code, version_name, apk_url, sha256); null when none is published. */
    suspend fun stableNativeRelease(packageName: String): JSONObject? =
        call("GET", "/api/pos/native-update/stable?package_name=${queryValue(packageName)}").optJSONObject("release")

    /** Enrols this installation as the device's print agent; the reply carries its agent_key. */
    suspend fun bootstrapNativePrintAgent(session: WebPosSession, installationId: String): JSONObject =
        call("POST", "/api/pos/native-print/bootstrap", JSONObject().put("branch_id", session.branchId).put("installation_id", installationId))

    /**
     * The print agent authenticates with its agent key as a Bearer header. call still attaches any
     * session cookies it holds for the base URL.
     */
    suspend fun heartbeatNativePrintAgent(agentKey: String) {
        call("POST", "/api/pos/native-print/heartbeat", JSONObject(), headers = agentAuthorization(agentKey))
    }

    /**
     * An empty JSONArray stands in for a reply without "jobs", so a poll with no work returns zero
     * jobs instead of failing.
     */
    suspend fun claimNativePrintJobs(agentKey: String): JSONArray =
        call("POST", "/api/pos/native-print/claim", JSONObject(), headers = agentAuthorization(agentKey)).optJSONArray("jobs") ?: JSONArray()

    /**
     * job_id and attempt_id name the claimed attempt being confirmed. bytes_sent and transport
     * describe what the agent actually sent.
     */
    suspend fun ackNativePrintJob(agentKey: String, jobId: String, attemptId: String, providerJobId: String, bytesSent: Int, transport: String) {
        call("POST", "/api/pos/native-print/ack", JSONObject().put("job_id", jobId).put("attempt_id", attemptId)
            .put("provider_job_id", providerJobId).put("bytes_sent", bytesSent).put("transport", transport), headers = agentAuthorization(agentKey))
    }

    /**
     * retryable goes to the server with the error code and message, letting it tell a job to try
     * again from one that has failed for good.
     */
    suspend fun failNativePrintJob(agentKey: String, jobId: String, attemptId: String, errorCode: String, errorMessage: String, retryable: Boolean) {
        call("POST", "/api/pos/native-print/fail", JSONObject().put("job_id", jobId).put("attempt_id", attemptId)
            .put("error_code", errorCode).put("error_message", errorMessage).put("retryable", retryable), headers = agentAuthorization(agentKey))
    }

    /** Queues a test page on the printer assigned to this device. */
    suspend fun testAssignedNativePrinter(session: WebPosSession) {
        // The reply is ignored; only an exception from call shows that the test page was not
        // queued.
        call("POST", "/api/pos/native-print/test", JSONObject().put("branch_id", session.branchId))
    }

    /** Whether this device has a cash drawer behind its receipt printer, and whether it can be opened now. */
    suspend fun cashDrawerStatus(session: WebPosSession): WebCashDrawerStatus =
        call("GET", "/api/pos/cash-drawer?branch_id=${queryValue(session.branchId)}").getJSONObject("drawer").let {
            // A reply without "drawer" throws. Blank or null selected_mode and printer_name become
            // null through optNullableString, while reason stays an empty string.
            WebCashDrawerStatus(it.optBoolean("configured"), it.optBoolean("ready"), it.optString("reason"), it.optNullableString("selected_mode"), it.optNullableString("printer_name"))
        }

    /** Queues the drawer kick on the device's receipt printer; the print agent sends it. */
    suspend fun openCashDrawer(session: WebPosSession): Boolean =
        call("POST", "/api/pos/cash-drawer/open", JSONObject().put("branch_id", session.branchId)).optBoolean("queued")

    /** Queues a payment notice (the amount, the account and its QR) on the device's receipt printer; the print agent sends it. */
    suspend fun printPaymentNotice(session: WebPosSession, amount: Satang, account: WebPaymentAccount, qrDataUri: String) {
        // amount goes out as Satang.bahtText() text, and qrDataUri is sent unchanged as the
        // qr_image value.
        call("POST", "/api/pos/payment-notice/print", JSONObject().put("branch_id", session.branchId).put("account_id", account.id)
            .put("amount", amount.bahtText()).put("qr_image", qrDataUri))
    }

    /**
     * Reports this installation's print diagnostics and receives any device commands waiting for
     * it. Those commands are later confirmed through ackDeviceCommands.
     */
    suspend fun sendDeviceHeartbeat(session: WebPosSession, installationId: String, diagnostics: JSONObject): WebDeviceHeartbeatResult {
        val data = call("POST", "/api/pos/device/heartbeat", JSONObject().put("branch_id", session.branchId)
            .put("installation_id", installationId).put("print_diagnostics", diagnostics))
        // A reply without "pending_actions" yields an empty list. Each action keeps only its id,
        // command type and issue time.
        val rows = data.optJSONArray("pending_actions") ?: JSONArray()
        return WebDeviceHeartbeatResult(
            status = data.optString("status"),
            summary = data.optString("summary"),
            pendingActions = List(rows.length()) { index ->
                rows.getJSONObject(index).let { WebDeviceAction(it.optString("id"), it.optString("command_type"), it.optString("issued_at")) }
            },
        )
    }

    /**
     * One result object per ack, in the list's order, so the server can match each to the action
     * id reported by sendDeviceHeartbeat. An empty list sends an empty results array.
     */
    suspend fun ackDeviceCommands(session: WebPosSession, acks: List<WebDeviceCommandAck>) {
        val results = JSONArray(acks.map {
            // A missing error code or message is written as JSONObject.NULL. Putting a Kotlin null
            // would drop the key, since org.json removes the mapping on a null value, whereas NULL
            // keeps an explicit null in the body.
            JSONObject().put("id", it.id).put("command_type", it.commandType).put("applied", it.applied).put("phase", it.phase)
                .put("error_code", it.errorCode ?: JSONObject.NULL).put("error_message", it.errorMessage ?: JSONObject.NULL)
        })
        call("POST", "/api/pos/device/commands/ack", JSONObject().put("branch_id", session.branchId).put("results", results))
    }

    /** Checks an approver's PIN for deleting one bill of the branch; the token it returns is good for that bill only. */
    suspend fun approveSalesRecordDelete(session: WebPosSession, orderId: String, pin: String): String =
        call("POST", "/api/pos/receipts/delete-approval", JSONObject().put("branch_id", session.branchId).put("order_id", orderId).put("pin", pin))
            .getString("approval_token")

    /** Soft-deletes a bill with the token approveSalesRecordDelete gave for it; the token is spent. */
    suspend fun deleteSalesRecord(session: WebPosSession, orderId: String, approvalToken: String) {
        // The reply is ignored; a refused or reused token shows up only as the exception from
        // call.
        call("POST", "/api/pos/receipts/delete", JSONObject().put("branch_id", session.branchId).put("order_id", orderId).put("approval_token", approvalToken))
    }

    /**
     * Creates the takeaway order for a cart, once per attempt id: the server prices the lines itself
     * and takes the gap between their sum and expectedTotal as the bill's discount.
     */
    suspend fun createTakeawayOrder(session: WebPosSession, lines: List<DemoReceiptLine>, attemptId: String, expectedTotal: Satang): WebCreatedOrder {
        // attemptId goes out as client_order_id, and expectedTotal as bahtText. getJSONObject
        // throws when the reply has no "order".
        val order = call("POST", "/api/pos/takeaway/orders", JSONObject().put("branch_id", session.branchId).put("client_order_id", attemptId)
            .put("lines", orderLines(lines)).put("expected_total", expectedTotal.bahtText())).getJSONObject("order")
        // A missing or unreadable total parses to Satang.ZERO through optMoney instead of failing.
        return WebCreatedOrder(order.optString("id"), order.optString("order_no"), order.optString("status"), order.optMoney("total"))
    }

    /** Pays a created order in cash; refused when its total is no longer expectedTotal or received falls short. */
    suspend fun payExistingCash(
        session: WebPosSession,
        orderId: String,
        orderNo: String,
        lines: List<DemoReceiptLine>,
        received: Satang,
        attemptId: String,
        expectedTotal: Satang,
    ): WebPaidBill {
        // The cart lines are not sent here; the server pays the order it already holds by
        // order_id. The lines only reach paidBill, which uses them for the receipt.
        val data = call("POST", "/api/pos/takeaway/orders/pay-cash", JSONObject().put("branch_id", session.branchId).put("order_id", orderId)
            .put("order_no", orderNo).put("client_order_id", attemptId).put("cash_received", received.bahtText()).put("expected_total", expectedTotal.bahtText()))
        // The paid record in the reply is turned into a receipt by paidBill.
        return paidBill(session, orderId, lines, data)
    }

    /** Pays a created order by a transfer the cashier saw arrive in the account; refused when its total is no longer expectedTotal. */
    suspend fun payExistingTransfer(
        session: WebPosSession,
        orderId: String,
        orderNo: String,
        lines: List<DemoReceiptLine>,
        attemptId: String,
        expectedTotal: Satang,
    ): WebPaidBill = paidBill(session, orderId, lines, call("POST", "/api/pos/takeaway/orders/pay-transfer", JSONObject().put("branch_id", session.branchId)
        .put("order_id", orderId).put("order_no", orderNo).put("client_order_id", attemptId).put("expected_total", expectedTotal.bahtText())))

    /**
     * Wraps the single "record" object in a one-element "records" array so parseHistory can build
     * the receipt. single() throws when parseHistory skips the record, for example when it has no
     * orderId.
     */
    private fun paidBill(session: WebPosSession, orderId: String, lines: List<DemoReceiptLine>, data: JSONObject): WebPaidBill {
        val record = parseHistory(JSONObject().put("records", JSONArray().put(data.getJSONObject("record"))), session, context).records.single()
        // The lines as sold, with their options and notes, stand on the receipt.
        return WebPaidBill(orderId, record.receipt.copy(lines = lines))
    }

    /** A created order as the server holds it now, with its receipt once it is paid. */
    suspend fun orderRecovery(session: WebPosSession, orderId: String): WebOrderRecovery {
        // The order id goes into the path through queryValue, which applies form encoding; a
        // space, for example, becomes "+".
        val data = call("GET", "/api/pos/takeaway/orders/${queryValue(orderId)}?branch_id=${queryValue(session.branchId)}")
        // receipt stays null when the reply has no "record", which is how a created but unpaid
        // order is told apart.
        val receipt = data.optJSONObject("record")?.let { parseHistory(JSONObject().put("records", JSONArray().put(it)), session, context).records.single().receipt }
        return WebOrderRecovery(parseOrderSnapshot(data.getJSONObject("order")), receipt)
    }

    /** The orders of this device's open shift; none while no shift is open. */
    suspend fun currentShiftOrders(): List<WebOrderSnapshot> {
        // Takes no session. The shift is found on the server side of the cookie session, and a
        // reply without "orders" gives an empty list.
        val rows = call("GET", "/api/pos/shift/orders").optJSONArray("orders") ?: JSONArray()
        return List(rows.length()) { parseOrderSnapshot(rows.getJSONObject(it)) }
    }

    /** Checks an approver's PIN for clearing an unsent takeaway cart; refused once the bill has reached the server. */
    suspend fun approveTakeawayDraftCancellation(session: WebPosSession, draftId: String, pin: String) {
        // Nothing is returned. An approval that is refused reaches the caller as the exception
        // from call.
        call("POST", "/api/pos/takeaway/draft-cancel-approval", JSONObject().put("branch_id", session.branchId).put("draft_id", draftId).put("pin", pin))
    }

    /** The products on sale at the session's branch. */
    suspend fun products(session: WebPosSession): List<WebPosProduct> {
        // A reply without "products" gives an empty list. Money fields go through optMoney, the
        // image through productImageUrlFrom, and the special price through
        // parseOptionalSpecialPrice.
        val rows = call("GET", "/api/pos/products?branch_id=${queryValue(session.branchId)}").optJSONArray("products") ?: JSONArray()
        return List(rows.length()) { index ->
            rows.getJSONObject(index).let {
                // productImageUrlFrom is called with its default supabaseUrl, so only an https URL
                // found directly in the item, or a path that publicProductMediaUrl can turn into
                // one, yields an image.
                WebPosProduct(it.optString("id"), it.optString("name"), it.optString("sku"), it.optString("category"), it.optMoney("price"),
                    productImageUrlFrom(it), parseOptionalSpecialPrice(it.opt("special_price")))
            }
        }
    }

    /** The same products with the photos the media store holds for them. */
    suspend fun productsWithMedia(products: List<WebPosProduct>): List<WebPosProduct> =
        mergeCanonicalProductMedia(products, call("GET", "/api/pos/product-media?ids=${queryValue(products.joinToString(",") { it.id })}").optJSONObject("images") ?: JSONObject())

    /** The option groups and recipe of each given product, by product id. */
    suspend fun productOptions(session: WebPosSession, productIds: List<String>): Map<String, NativeProductOptionConfig> {
        // One request covers all ids, joined with commas, which queryValue encodes as %2C.
        val data = call("GET", "/api/pos/product-options?branch_id=${queryValue(session.branchId)}&product_ids=${queryValue(productIds.joinToString(","))}")
        // associateWith keys the result in the order of productIds; a repeated id yields a single
        // entry.
        return productIds.associateWith { parseNativeProductOptions(it, data) }
    }

    /** One page of the branch's products or ingredients, filtered by text and category. */
    suspend fun catalog(session: WebPosSession, branchId: String, ingredients: Boolean, query: String, category: String, page: Int): WebCatalogPage =
        parseCatalogPage(call("GET", "/api/pos/catalog?branch_id=${queryValue(branchId)}&kind=${if (ingredients) "ingredients" else "products"}" +
            "&q=${queryValue(query)}&category=${queryValue(category)}&page=$page&page_size=20"))

    /** The stored photo of each given product, by product id (thumbnail first). */
    suspend fun catalogProductMedia(session: WebPosSession, branchId: String, productIds: List<String>): Map<String, String> {
        // Takes the branchId argument, not session.branchId, for the query. A reply without
        // "images" gives an empty object, and with it an empty map.
        val images = call("GET", "/api/pos/product-media?branch_id=${queryValue(branchId)}&ids=${queryValue(productIds.joinToString(","))}")
            .optJSONObject("images") ?: JSONObject()
        // Ids whose media object is missing, or from which productImageUrlFrom resolves no URL,
        // are left out of the map rather than mapped to null.
        return productIds.mapNotNull { id -> images.optJSONObject(id)?.let(::productImageUrlFrom)?.let { id to it } }.toMap()
    }

    /** Adds a product to the branch and returns its id. */
    suspend fun createCatalogProduct(
        session: WebPosSession,
        branchId: String,
        displayName: String,
        category: String,
        initialStockQty: Double,
        storePrice: String,
        deliveryPrice: String,
        recommended: Boolean,
        requiresRecipe: Boolean,
        recipeItems: List<WebCatalogRecipeDraft>,
        specialPrice: String,
    ): String {
        // Each draft becomes an ingredient_id, quantity and unit object in list order; an empty
        // list sends an empty recipe_items array.
        val recipe = JSONArray(recipeItems.map { JSONObject().put("ingredient_id", it.ingredientId).put("quantity", it.quantity).put("unit", it.unit) })
        // Text fields are trimmed before sending, and prices go as their trimmed text rather than
        // as numbers. getString throws when the reply has no "product_id".
        return call("POST", "/api/pos/catalog/products", JSONObject().put("branch_id", branchId).put("name", displayName.trim()).put("category", category.trim())
            .put("initial_stock_qty", initialStockQty).put("store_price", storePrice.trim()).put("delivery_price", deliveryPrice.trim())
            .put("special_price", specialPrice.trim()).put("recommended", recommended).put("requires_recipe", requiresRecipe).put("recipe_items", recipe))
            .getString("product_id")
    }

    /** Saves an edited product (sku) or ingredient (main unit) of the branch. */
    suspend fun saveCatalogRow(
        session: WebPosSession,
        branchId: String,
        ingredients: Boolean,
        item: WebCatalogRow,
        name: String,
        skuUnit: String,
        category: String,
        priceText: String,
        recommended: Boolean,
        specialPriceText: String,
    ) {
        // The second field's key depends on the kind: base_unit for ingredients, sku for products.
        // updated_at is the row's value as it was loaded.
        call("POST", "/api/pos/catalog/items/save", JSONObject().put("branch_id", branchId).put("kind", if (ingredients) "ingredients" else "products")
            .put("id", item.id).put("updated_at", item.updatedAt).put("name", name.trim()).put(if (ingredients) "base_unit" else "sku", skuUnit.trim())
            .put("category", category.trim()).put("price", priceText.trim()).put("special_price", specialPriceText.trim()).put("recommended", recommended))
    }

    /** Checks an approver's PIN for stopping the sale of one product; returns the approval token. */
    suspend fun approveCatalogProductDeactivate(session: WebPosSession, branchId: String, productId: String, pin: String): String =
        call("POST", "/api/pos/catalog/deactivate-approval", JSONObject().put("branch_id", branchId).put("product_id", productId).put("pin", pin))
            .getString("approval_token")

    /**
     * Sends the row's updated_at along with the approval token from
     * approveCatalogProductDeactivate.
     */
    suspend fun deactivateCatalogProduct(session: WebPosSession, branchId: String, row: WebCatalogRow, approvalToken: String) {
        call("POST", "/api/pos/catalog/deactivate", JSONObject().put("branch_id", branchId).put("product_id", row.id)
            .put("updated_at", row.updatedAt).put("approval_token", approvalToken))
    }

    /** Receives stock of an ingredient; a blank id adds a new ingredient by its name. */
    suspend fun restockCatalogIngredient(
        session: WebPosSession,
        branchId: String,
        ingredientId: String,
        displayName: String,
        amount: Double,
        unit: String,
        bagWeightKg: Double?,
        totalCostThb: String,
        note: String,
    ) {
        // A null bagWeightKg goes out as JSONObject.NULL, so the key is present with a null value.
        // Name, total cost and note are trimmed, while unit is sent as given.
        call("POST", "/api/pos/catalog/ingredients/restock", JSONObject().put("branch_id", branchId).put("ingredient_id", ingredientId)
            .put("name", displayName.trim()).put("amount", amount).put("unit", unit).put("bag_weight_kg", bagWeightKg ?: JSONObject.NULL)
            .put("total_cost", totalCostThb.trim()).put("note", note.trim()))
    }

    /** The branch's zones and tables, with each table's status and open table session. */
    suspend fun diningTables(session: WebPosSession): WebTableFloor =
        parseTableFloor(call("GET", "/api/pos/tables?branch_id=${queryValue(session.branchId)}"))

    /** Opens a table session on a free table; the table as the floor now shows it. */
    suspend fun openDiningTable(session: WebPosSession, tableId: String): WebDiningTable =
        parseDiningTable(call("POST", "/api/pos/tables/open", JSONObject().put("branch_id", session.branchId).put("table_id", tableId)).getJSONObject("table"))

    /** The bill of one table: its session, order and lines; no session when the table is free. */
    suspend fun diningBill(session: WebPosSession, tableId: String): WebDiningBill =
        parseDiningBill(call("GET", "/api/pos/tables/bill?branch_id=${queryValue(session.branchId)}&table_id=${queryValue(tableId)}").getJSONObject("bill"))

    /**
     * Adds lines to the bill of the table's open session, once per request id: a resend after an
     * unknown outcome gets back the order without adding the lines again. The server prices the lines.
     */
    suspend fun addDiningItems(session: WebPosSession, tableId: String, tableSessionId: String, requestId: String, lines: List<DemoReceiptLine>): WebCreatedOrder {
        // requestId goes out as client_request_id and the lines through orderLines. getJSONObject
        // throws when the reply has no "order".
        val order = call("POST", "/api/pos/tables/items", JSONObject().put("branch_id", session.branchId).put("table_id", tableId)
            .put("table_session_id", tableSessionId).put("client_request_id", requestId).put("lines", orderLines(lines))).getJSONObject("order")
        return WebCreatedOrder(order.optString("id"), order.optString("order_no"), order.optString("status"), order.optMoney("total"))
    }

    /** Sends the order's lines not yet in the kitchen as one kitchen ticket; the kitchen's error, or null once they are on their way. */
    suspend fun ensureDiningKitchenDispatch(session: WebPosSession, orderId: String): String? =
        call("POST", "/api/pos/tables/kitchen-dispatch", JSONObject().put("branch_id", session.branchId).put("order_id", orderId)).optNullableString("kitchen_error")

    /**
     * Pays the table's bill, less [discount], and frees the table, once per attempt id: in cash of at
     * least its total, or by bank transfer. Refused when the bill's total has changed.
     */
    suspend fun payDiningBill(
        session: WebPosSession,
        tableId: String,
        bill: WebDiningBill,
        paymentMethod: String,
        received: Satang,
        discount: Satang,
        attemptId: String,
    ): WebPaidBill {
        // expected_total is derived on the client as bill.total minus discount. For example, a
        // bill total of 500 with a discount of 50 sends 450, and the server refuses the payment if
        // that no longer matches the bill. received is sent for transfers as well as cash.
        val data = call("POST", "/api/pos/tables/pay", JSONObject().put("branch_id", session.branchId).put("table_id", tableId)
            .put("table_session_id", bill.sessionId).put("order_id", bill.orderId).put("payment_method", paymentMethod).put("cash_received", received.bahtText())
            .put("discount", discount.bahtText()).put("expected_total", (bill.total - discount).bahtText()).put("client_payment_id", attemptId))
        // bill.orderId may be null, and the result then carries an empty order id. The receipt
        // comes from the reply's "record" through parseHistory, as in paidBill, but keeps the
        // lines parsed from the reply.
        return WebPaidBill(bill.orderId.orEmpty(), parseHistory(JSONObject().put("records", JSONArray().put(data.getJSONObject("record"))), session, context).records.single().receipt)
    }

    /**
     * Issues the order QR of a table with an open bill: an https /table-order/ link on this server's
     * origin and a PNG of it, valid for as long as the table's QR policy says.
     */
    suspend fun issueTableOrderQr(session: WebPosSession, tableId: String): WebTableOrderQr =
        parseTableOrderQr(call("POST", "/api/pos/tables/order-qr", JSONObject().put("branch_id", session.branchId).put("table_id", tableId)).getJSONObject("qr"), tableId, base)

    /** Moves the source table's unpaid bill, with its lines, to a free target table. */
    suspend fun moveDiningBill(session: WebPosSession, sourceTableId: String, targetTableId: String): WebTableMoveResult =
        parseTableMove(call("POST", "/api/pos/tables/move", JSONObject().put("branch_id", session.branchId).put("source_table_id", sourceTableId)
            .put("target_table_id", targetTableId)))

    /** Moves a bill by its table session, as a move of unknown outcome is resent: a bill already on the target stays there. */
    suspend fun moveOrderSession(session: WebPosSession, tableSessionId: String, targetTableId: String): WebTableMoveResult =
        parseTableMove(call("POST", "/api/pos/tables/move", JSONObject().put("branch_id", session.branchId).put("table_session_id", tableSessionId)
            .put("target_table_id", targetTableId)))

    /** Checks an approver's PIN for cancelling the table's unpaid bill; the approval token for [cancelDiningBill]. */
    suspend fun approveDiningCancellation(session: WebPosSession, bill: WebDiningBill, pin: String): String =
        call("POST", "/api/pos/tables/cancel-approval", JSONObject().put("branch_id", session.branchId).put("table_session_id", bill.sessionId)
            .put("order_id", bill.orderId ?: JSONObject.NULL).put("pin", pin)).getString("approval_token")

    /** Cancels the table's unpaid bill with an approval and frees the table; true once the server confirms it. */
    suspend fun cancelDiningBill(session: WebPosSession, tableId: String, bill: WebDiningBill, approval: String): Boolean =
        call("POST", "/api/pos/tables/cancel", JSONObject().put("branch_id", session.branchId).put("table_id", tableId)
            .put("table_session_id", bill.sessionId).put("approval_token", approval)).optBoolean("cancelled")

    /**
     * Adds count tables with capacity seats each to the zone named zoneName, which the server
     * creates when the branch has no zone of that name. One table is named tableName; more are
     * numbered after it. Returns how many tables were inserted.
     */
    suspend fun createDiningTables(session: WebPosSession, zoneName: String, tableName: String, capacity: Int, count: Int): Int =
        call("POST", "/api/pos/tables", JSONObject().put("branch_id", session.branchId).put("zone_name", zoneName)
            .put("table_name", tableName).put("capacity", capacity).put("count", count)).optInt("inserted_count")

    /** How long the order QR of one table stays valid: "ttl" for ttlMinutes, "bill" until the bill closes. */
    suspend fun tableQrPolicy(session: WebPosSession, tableId: String): WebTableQrPolicy =
        parseTableQrPolicy(call("GET", "/api/pos/table-qr-policy?branch_id=${queryValue(session.branchId)}&table_id=${queryValue(tableId)}"))

    /**
     * A null ttlMinutes goes out as JSONObject.NULL. The stored policy is read back from the
     * reply, so the caller sees what the server kept.
     */
    suspend fun saveTableQrPolicy(session: WebPosSession, policy: WebTableQrPolicy): WebTableQrPolicy =
        parseTableQrPolicy(call("POST", "/api/pos/table-qr-policy", JSONObject().put("branch_id", session.branchId)
            .put("table_id", policy.tableId).put("mode", policy.mode).put("ttl_minutes", policy.ttlMinutes ?: JSONObject.NULL)))

    /**
     * parseOrderKitchenPolicy accepts the policy either wrapped in "policy" or at the top level of
     * the reply.
     */
    suspend fun orderKitchenPolicy(session: WebPosSession): WebOrderKitchenPolicy =
        parseOrderKitchenPolicy(call("GET", "/api/pos/order-kitchen-policy?branch_id=${queryValue(session.branchId)}"))

    /**
     * Saves the set flags of policy. The order popup and automatic kitchen sending are sent only
     * when the package has QR ordering, and automatic kitchen printing only when it has kitchen
     * printing; the server keeps the flags that are left out.
     */
    suspend fun saveOrderKitchenPolicy(session: WebPosSession, policy: WebOrderKitchenPolicy, canQrOrdering: Boolean, canKitchenPrinting: Boolean): WebOrderKitchenPolicy {
        // Starts from the branch id alone; the flags the package allows are added below, and any
        // flag left out is not in the body at all.
        val body = JSONObject().put("branch_id", session.branchId)
        // Both QR-ordering flags are added or left out together, depending on canQrOrdering.
        if (canQrOrdering) body.put("popup_enabled", policy.popupEnabled).put("kitchen_auto_send_enabled", policy.kitchenAutoSendEnabled)
        if (canKitchenPrinting) body.put("kitchen_auto_print_enabled", policy.kitchenAutoPrintEnabled)
        // The reply is parsed as the stored policy, including the effective and forced-by-IT flags
        // that the server computes.
        return parseOrderKitchenPolicy(call("POST", "/api/pos/order-kitchen-policy", body))
    }

    /** Printers of the session's branch, as the print agent reads them (connection_type, ip_address, port, paper_width_mm, metadata). */
    suspend fun nativePrinters(session: WebPosSession): JSONArray =
        call("GET", "/api/pos/native-print/printers?branch_id=${queryValue(session.branchId)}").optJSONArray("printers") ?: JSONArray()

    /** Assigns a printer found by this device to it; the reply is the stored printer. */
    suspend fun saveNativePrinter(session: WebPosSession, name: String, connectionType: String, ipAddress: String?, port: Int?, paperWidthMm: Int, metadata: JSONObject): JSONObject =
        call("POST", "/api/pos/native-print/printers/save", JSONObject().put("branch_id", session.branchId).put("name", name).put("connection_type", connectionType)
            .put("ip_address", ipAddress ?: JSONObject.NULL).put("port", port ?: JSONObject.NULL).put("paper_width_mm", paperWidthMm).put("metadata", metadata)).getJSONObject("printer")

    /**
     * Removes by printer id within the session's branch; the reply is ignored.
     */
    suspend fun removeNativePrinter(session: WebPosSession, printerId: String) {
        call("POST", "/api/pos/native-print/printers/remove", JSONObject().put("branch_id", session.branchId).put("printer_id", printerId))
    }

    /**
     * Reads the store's branches and whether this session may manage them.
     */
    suspend fun settingsBranchesSnapshot(session: WebPosSession): WebSettingsBranchesSnapshot {
        val data = call("GET", "/api/pos/settings/branches?branch_id=${queryValue(session.branchId)}")
        val rows = data.optJSONArray("branches") ?: JSONArray()
        // A reply without "branches" gives an empty list; can_manage reads false when absent.
        return WebSettingsBranchesSnapshot(List(rows.length()) { parseSettingsBranch(rows.getJSONObject(it)) }, data.optBoolean("can_manage"))
    }

    /** Saves a branch; a blank id adds a new one. */
    suspend fun saveSettingsBranch(session: WebPosSession, branch: WebSettingsBranch): WebSettingsBranch =
        parseSettingsBranch(call("POST", "/api/pos/settings/branches/save", JSONObject().put("branch_id", session.branchId).put("branch", JSONObject()
            .put("id", branch.id).put("code", branch.code).put("name", branch.name).put("address", branch.address).put("active", branch.active))).getJSONObject("branch"))

    /**
     * The session's branch goes as branch_id and the branch being deactivated as target_branch_id,
     * so the two can differ.
     */
    suspend fun deactivateSettingsBranch(session: WebPosSession, id: String) {
        call("POST", "/api/pos/settings/branches/deactivate", JSONObject().put("branch_id", session.branchId).put("target_branch_id", id))
    }

    /** The store's cashier devices, in every branch. */
    suspend fun settingsDevices(session: WebPosSession): List<WebSettingsDevice> {
        // A reply without "devices" gives an empty list. Rows are read by parseSettingsDevice,
        // which expects the keys "code" and "name".
        val rows = call("GET", "/api/pos/settings/devices?branch_id=${queryValue(session.branchId)}").optJSONArray("devices") ?: JSONArray()
        return List(rows.length()) { parseSettingsDevice(rows.getJSONObject(it)) }
    }

    /** Saves a device; a blank id adds a new one. */
    suspend fun saveSettingsDevice(session: WebPosSession, device: WebSettingsDevice): WebSettingsDevice =
        parseSettingsDevice(call("POST", "/api/pos/settings/devices/save", JSONObject().put("branch_id", session.branchId).put("device", JSONObject()
            .put("id", device.id).put("branch_id", device.branchId).put("code", device.deviceCode).put("name", device.deviceName)
            .put("device_type", device.deviceType).put("status", device.status).put("locked", device.locked)
            .put("counter_name", device.counterName).put("location", device.location))).getJSONObject("device"))

    /**
     * Deletes by device id; the reply is ignored.
     */
    suspend fun deleteSettingsDevice(session: WebPosSession, id: String) {
        call("POST", "/api/pos/settings/devices/delete", JSONObject().put("branch_id", session.branchId).put("device_id", id))
    }

    /** The tax lines that sales add to or deduct from a bill. */
    suspend fun taxSettings(session: WebPosSession): WebTaxSettings =
        parseTaxSettings(call("GET", "/api/pos/tax-settings?branch_id=${queryValue(session.branchId)}"))

    /**
     * Rebuilds every tax line from settings, in list order, so the lines sent replace the whole
     * set rather than one line.
     */
    suspend fun saveTaxSettings(session: WebPosSession, settings: WebTaxSettings): WebTaxSettings {
        // rate_pct goes as a number and mode as text. The stored settings are read back from the
        // reply through parseTaxSettings.
        val lines = JSONArray(settings.lines.map {
            JSONObject().put("id", it.id).put("label", it.label).put("rate_pct", it.ratePct).put("mode", it.mode).put("active", it.active)
        })
        return parseTaxSettings(call("POST", "/api/pos/tax-settings", JSONObject().put("branch_id", session.branchId).put("enabled", settings.enabled)
            .put("calculation_base", settings.calculationBase).put("lines", lines)))
    }

    /** The branch's POS users with the devices a user can be scoped to. */
    suspend fun posUsers(session: WebPosSession): WebPosUsersSnapshot =
        parsePosUsersSnapshot(call("GET", "/api/pos/users?branch_id=${queryValue(session.branchId)}"))

    /**
     * Creates a POS user with a login PIN and an approval PIN; nothing is returned.
     */
    suspend fun createPosUser(
        session: WebPosSession, fullName: String, email: String, role: String, employeeCode: String, position: String, permissionRole: String,
        pin: String, scopeMode: String, deviceId: String, canCancel: Boolean, approvalPin: String,
    ) {
        // A blank deviceId becomes JSONObject.NULL through ifBlank { null }, so scope_mode carries
        // no device rather than an empty id.
        call("POST", "/api/pos/users", JSONObject().put("branch_id", session.branchId).put("full_name", fullName).put("email", email).put("role", role)
            .put("employee_code", employeeCode).put("position_title", position).put("permission_role", permissionRole).put("pin", pin)
            .put("scope_mode", scopeMode).put("device_id", deviceId.ifBlank { null } ?: JSONObject.NULL)
            .put("can_approve_cancel_bill", canCancel).put("approval_pin", approvalPin))
    }

    /**
     * The user is picked by row.userId, and every profile field is sent together with the approval
     * PIN.
     */
    suspend fun updatePosUserProfile(
        session: WebPosSession, row: WebPosUserRow, fullName: String, email: String, role: String, employeeCode: String, position: String,
        permissionRole: String, approvalPin: String,
    ) {
        // Sends position as position_title; the other keys match their parameter names in snake
        // case.
        call("POST", "/api/pos/users/profile", JSONObject().put("branch_id", session.branchId).put("user_id", row.userId).put("full_name", fullName)
            .put("email", email).put("role", role).put("employee_code", employeeCode).put("position_title", position)
            .put("permission_role", permissionRole).put("approval_pin", approvalPin))
    }

    /**
     * As in createPosUser, a blank deviceId is sent as a JSON null.
     */
    suspend fun setPosUserDeviceScope(session: WebPosSession, userId: String, scopeMode: String, deviceId: String) {
        call("POST", "/api/pos/users/device-scope", JSONObject().put("branch_id", session.branchId).put("user_id", userId).put("scope_mode", scopeMode)
            .put("device_id", deviceId.ifBlank { null } ?: JSONObject.NULL))
    }

    /**
     * Sets or clears the user's active flag; the reply is ignored.
     */
    suspend fun setPosUserActive(session: WebPosSession, userId: String, active: Boolean) {
        call("POST", "/api/pos/users/active", JSONObject().put("branch_id", session.branchId).put("user_id", userId).put("active", active))
    }

    /**
     * Sets the user's new PIN, sent together with the approval PIN; the reply is ignored.
     */
    suspend fun setPosUserPin(session: WebPosSession, userId: String, pin: String, approvalPin: String) {
        call("POST", "/api/pos/users/pin", JSONObject().put("branch_id", session.branchId).put("user_id", userId).put("pin", pin).put("approval_pin", approvalPin))
    }

    /** Lets a staff user approve bill cancellations with a PIN of their own, or takes that right away. */
    suspend fun setPosUserCancelBillApproval(session: WebPosSession, userId: String, enabled: Boolean, pin: String, approvalPin: String) {
        // pin and approvalPin are sent whether enabled is true or false.
        call("POST", "/api/pos/users/cancel-bill-approval", JSONObject().put("branch_id", session.branchId).put("user_id", userId)
            .put("enabled", enabled).put("pin", pin).put("approval_pin", approvalPin))
    }

    /** Removes the user from this branch. */
    suspend fun deletePosUser(session: WebPosSession, userId: String) {
        // Removes the user by user id; the reply is ignored.
        call("POST", "/api/pos/users/delete", JSONObject().put("branch_id", session.branchId).put("user_id", userId))
    }

    /** Transfer accounts (bank, PromptPay, QR) of every branch, shared with the transfer payment page. */
    suspend fun paymentSettings(session: WebPosSession): WebPaymentSettingsSnapshot =
        parsePaymentSettingsSnapshot(call("GET", "/api/pos/payment-settings?branch_id=${queryValue(session.branchId)}"))

    /** The active transfer accounts a sale at the session's branch is paid into, the default one first. */
    suspend fun activePaymentAccounts(session: WebPosSession): List<WebPaymentAccount> =
        call("GET", "/api/pos/payment-accounts/active?branch_id=${queryValue(session.branchId)}").objects("accounts").map {
            // qr_mode falls back to "promptpay_link" when the account row has no such field.
            WebPaymentAccount(it.optString("id"), it.optString("bank_name"), it.optString("account_name"), it.optString("account_number"),
                it.optString("promptpay_id"), it.optString("qr_image_url"), it.optString("qr_mode", "promptpay_link"))
        }

    /** Creates the account when its id is blank, otherwise updates it. */
    suspend fun savePaymentSettingsAccount(session: WebPosSession, account: WebPaymentSettingsAccount) {
        // The account's promptPayPhone is sent under the key promptpay_id. The whole account goes
        // nested under "account", while branch_id is the session's branch.
        val source = JSONObject().put("id", account.id).put("branch_id", account.branchId).put("bank_name", account.bankName)
            .put("account_name", account.accountName).put("account_number", account.accountNumber).put("promptpay_id", account.promptPayPhone)
            .put("qr_image_url", account.qrImageUrl).put("qr_mode", account.qrMode).put("applies_to_all_branches", account.appliesToAllBranches)
            .put("active", account.active)
        // The reply is ignored; the caller reloads paymentSettings to see the stored state.
        call("POST", "/api/pos/payment-settings/accounts", JSONObject().put("branch_id", session.branchId).put("account", source))
    }

    /** Deletes the account once an Owner/Manager PIN approves it. */
    suspend fun deletePaymentSettingsAccount(session: WebPosSession, id: String, pin: String) {
        // The PIN goes with the delete request itself; the reply is ignored.
        call("POST", "/api/pos/payment-settings/accounts/delete", JSONObject().put("branch_id", session.branchId).put("id", id).put("pin", pin))
    }

    /** Opens a shift on this device with its starting change; the reply is the session with the new shift. */
    suspend fun openShift(openingCash: Satang): WebPosSession =
        parseSession(call("POST", "/api/pos/shift/open", JSONObject().put("opening_cash", openingCash.bahtText())).getJSONObject("session"))

    /** Closes the session's shift with the cash counted in the drawer; the reply is the session without a shift. */
    suspend fun closeShift(session: WebPosSession, closingCash: Satang): WebPosSession =
        parseSession(call("POST", "/api/pos/shift/close", JSONObject().put("branch_id", session.branchId)
            .put("shift_id", session.shiftId ?: JSONObject.NULL).put("closing_cash", closingCash.bahtText())).getJSONObject("session"))

    /** Shifts opened in the Bangkok days from..to; branchId "all" asks for every branch the role may see. */
    suspend fun shiftHistory(session: WebPosSession, from: LocalDate, to: LocalDate, branchId: String): WebShiftHistorySnapshot =
        parseShiftHistory(call("GET", "/api/pos/shifts?branch_id=${queryValue(session.branchId)}&from=$from&to=$to&filter_branch_id=${queryValue(branchId)}"))

    /** Sales of the branch in the Bangkok days from..to, with the best sellers and a daily trend. */
    suspend fun salesSummary(session: WebPosSession, from: LocalDate, to: LocalDate): WebSalesSummarySnapshot =
        parseSalesSummary(call("GET", "/api/pos/sales-summary?branch_id=${queryValue(session.branchId)}&from=$from&to=$to"))

    /** Queues the bill's receipt again on this device's receipt printer; the print agent prints it. */
    suspend fun reprintReceipt(session: WebPosSession, orderId: String) {
        // The reply is ignored; a bill that cannot be queued shows up as the exception from call.
        call("POST", "/api/pos/receipts/reprint", JSONObject().put("branch_id", session.branchId).put("order_id", orderId))
    }

    /** Members of the store whose name, phone or email contains the query; all when it is blank. */
    suspend fun members(session: WebPosSession, query: String = ""): List<WebMemberRow> =
        call("GET", "/api/pos/members?branch_id=${queryValue(session.branchId)}&q=${queryValue(query)}").let { data ->
            val rows = data.optJSONArray("members") ?: JSONArray()
            // A reply without "members" gives an empty list.
            List(rows.length()) { parseMember(rows.getJSONObject(it)) }
        }

    /** Adds a member when id is null, else edits that member. */
    suspend fun saveMember(session: WebPosSession, id: String?, name: String, phone: String, email: String, points: Int, stamps: Int): WebMemberRow =
        parseMember(call("POST", "/api/pos/members/save", JSONObject().put("branch_id", session.branchId).put("id", id ?: JSONObject.NULL)
            .put("name", name).put("phone", phone).put("email", email).put("points", points).put("stamps", stamps)).getJSONObject("member"))

    /** Taxpayer profiles whose name or tax id contains the query. */
    suspend fun taxProfiles(session: WebPosSession, query: String = ""): List<WebTaxProfileRow> =
        call("GET", "/api/pos/tax-invoice/profiles?branch_id=${queryValue(session.branchId)}&q=${queryValue(query)}").let { data ->
            val rows = data.optJSONArray("profiles") ?: JSONArray()
            // A reply without "profiles" gives an empty list.
            List(rows.length()) { parseTaxProfile(rows.getJSONObject(it)) }
        }

    /** Completed bills of the branch a tax invoice can be issued for, newest first; the query matches the bill number. */
    suspend fun taxReceipts(session: WebPosSession, query: String = ""): List<WebTaxReceiptRow> =
        call("GET", "/api/pos/tax-invoice/receipts?branch_id=${queryValue(session.branchId)}&q=${queryValue(query)}").let { data ->
            val rows = data.optJSONArray("receipts") ?: JSONArray()
            // A reply without "receipts" gives an empty list. Money fields that are absent read as
            // Satang.ZERO.
            List(rows.length()) { index ->
                val row = rows.getJSONObject(index)
                // invoiceNo, invoiceProfileId and issuedAt stay null until a tax invoice exists
                // for the bill.
                WebTaxReceiptRow(
                    id = row.optString("id"),
                    orderNo = row.optString("order_no"),
                    customerName = row.optString("customer_name"),
                    total = row.optMoney("total"),
                    taxTotal = row.optMoney("tax_total"),
                    createdAt = row.optString("created_at"),
                    invoiceNo = row.optNullableString("invoice_no"),
                    invoiceProfileId = row.optNullableString("invoice_profile_id"),
                    issuedAt = row.optNullableString("issued_at"),
                )
            }
        }

    /** Subdistrict, district and province choices for a postal code. */
    suspend fun taxAddressOptions(session: WebPosSession, postalCode: String): List<WebTaxAddressOption> =
        call("GET", "/api/pos/tax-invoice/address-options?branch_id=${queryValue(session.branchId)}&postal_code=${queryValue(postalCode)}").let { data ->
            val rows = data.optJSONArray("options") ?: JSONArray()
            // Each option keeps the postal code the server echoes along with the subdistrict,
            // district and province.
            List(rows.length()) { index ->
                rows.getJSONObject(index).let { WebTaxAddressOption(it.optString("postal_code"), it.optString("subdistrict"), it.optString("district"), it.optString("province")) }
            }
        }

    /**
     * Saves a taxpayer profile and returns it as the server stored it. getJSONObject throws when
     * the reply has no "profile".
     */
    suspend fun saveTaxProfile(
        session: WebPosSession,
        entityType: String,
        displayName: String,
        taxId: String,
        addressLine: String,
        postalCode: String,
        subdistrict: String,
        district: String,
        province: String,
    ): WebTaxProfileRow = parseTaxProfile(
        call("POST", "/api/pos/tax-invoice/profiles", JSONObject().put("branch_id", session.branchId).put("entity_type", entityType)
            .put("display_name", displayName).put("tax_id", taxId).put("address_line", addressLine).put("postal_code", postalCode)
            .put("subdistrict", subdistrict).put("district", district).put("province", province)).getJSONObject("profile"),
    )

    /**
     * Deletes the profile by id; the reply is ignored.
     */
    suspend fun deleteTaxProfile(session: WebPosSession, id: String) {
        call("POST", "/api/pos/tax-invoice/profiles/delete", JSONObject().put("branch_id", session.branchId).put("id", id))
    }

    /** Issues the bill's tax invoice to the profile with an Owner/Manager PIN and queues it on the receipt printer; returns the invoice number. */
    suspend fun printTaxInvoice(session: WebPosSession, profileId: String, receiptId: String, pin: String): String =
        call("POST", "/api/pos/tax-invoice/issue", JSONObject().put("branch_id", session.branchId).put("profile_id", profileId)
            .put("receipt_id", receiptId).put("pin", pin)).getString("invoice_no")

    /**
     * parseStoreSettings accepts the store either wrapped in "store" or at the top level of the
     * reply.
     */
    suspend fun storeSettings(session: WebPosSession): WebStoreSettings =
        parseStoreSettings(call("GET", "/api/pos/store-settings?branch_id=${queryValue(session.branchId)}"))

    /** Saves the store's name, logo (a data URL or "" for none), address and phone; the reply is the stored settings. */
    suspend fun updateStoreSettings(session: WebPosSession, displayName: String, logoUrl: String, companyAddress: String, contactPhone: String): WebStoreSettings =
        parseStoreSettings(call("POST", "/api/pos/store-settings", JSONObject().put("branch_id", session.branchId).put("display_name", displayName)
            .put("logo_url", logoUrl).put("company_address", companyAddress).put("contact_phone", contactPhone)))

    /**
     * Reads the table-QR popup and sound settings; a reply without them keeps the parser's
     * defaults.
     */
    suspend fun notificationSettings(session: WebPosSession): WebPosNotificationSettings =
        parsePosNotificationSettings(call("GET", "/api/pos/notification-settings?branch_id=${queryValue(session.branchId)}"))

    /**
     * soundVolume is widened to Double for JSON. The reply is parsed again, so a volume outside
     * 0..1 comes back clamped.
     */
    suspend fun updateNotificationSettings(session: WebPosSession, settings: WebPosNotificationSettings): WebPosNotificationSettings =
        parsePosNotificationSettings(call("POST", "/api/pos/notification-settings", JSONObject().put("branch_id", session.branchId)
            .put("table_qr_popup_enabled", settings.popupEnabled).put("table_qr_sound_enabled", settings.soundEnabled)
            .put("table_qr_sound_volume", settings.soundVolume.toDouble())))

    /**
     * parseNewsFeed counts unread items itself when the reply has no unread_count.
     */
    suspend fun news(session: WebPosSession): WebNewsFeed =
        parseNewsFeed(call("GET", "/api/pos/news?branch_id=${queryValue(session.branchId)}"))

    /** Marks one news item read for the signed-in employee. */
    suspend fun markNewsRead(newsId: String, session: WebPosSession) {
        // Marks one news item read for the session's branch; the reply is ignored.
        call("POST", "/api/pos/news/read", JSONObject().put("branch_id", session.branchId).put("news_id", newsId))
    }

    /** QR-table events of the branch after the cursor `since` (an ISO instant). */
    suspend fun qrActivity(session: WebPosSession, since: String): WebQrActivityPage =
        parseQrActivityPage(call("GET", "/api/pos/qr-activity?branch_id=${queryValue(session.branchId)}&since=${queryValue(since)}"), since)

    /** Acknowledges a customer's staff call or checkout request; [goToTable] when the cashier went to the table for it. */
    suspend fun acknowledgeQrService(session: WebPosSession, eventId: String, goToTable: Boolean) {
        // Confirms one QR service event by its event id; the reply is ignored.
        call("POST", "/api/pos/qr-activity/ack", JSONObject().put("branch_id", session.branchId).put("event_id", eventId).put("go_to_table", goToTable))
    }

    /**
     * Lists the support threads of the session's branch.
     */
    suspend fun supportConversations(session: WebPosSession): List<WebSupportConversationHead> {
        // A reply without "conversations" gives an empty list.
        val rows = call("GET", "/api/pos/support/conversations?branch_id=${queryValue(session.branchId)}").optJSONArray("conversations") ?: JSONArray()
        return List(rows.length()) { index ->
            rows.getJSONObject(index).let {
                // unread_store_count reads 0 when absent, and the latest-message fields are null
                // when blank.
                WebSupportConversationHead(it.optString("id"), it.optString("subject"), it.optString("contact_name"), it.optString("status"),
                    it.optNullableString("assigned_user_name"), it.optNullableString("latest_message_at"), it.optNullableString("latest_message_preview"),
                    it.optNullableString("latest_sender_type"), it.optInt("unread_store_count"))
            }
        }
    }

    /**
     * Loads one support thread with all its messages.
     */
    suspend fun supportConversation(session: WebPosSession, id: String): WebSupportConversationSnapshot {
        // getJSONObject throws when the reply has no "conversation". The messages keep the order
        // of the reply's array.
        val source = call("GET", "/api/pos/support/conversation?branch_id=${queryValue(session.branchId)}&id=${queryValue(id)}").getJSONObject("conversation")
        val rows = source.optJSONArray("messages") ?: JSONArray()
        return WebSupportConversationSnapshot(
            id = source.optString("id"),
            subject = source.optString("subject"),
            status = source.optString("status"),
            assignedUserName = source.optNullableString("assigned_user_name"),
            messages = List(rows.length()) { index ->
                rows.getJSONObject(index).let {
                    // sender_role becomes null when blank or null; the other message fields read
                    // as empty strings when missing.
                    WebSupportMessage(it.optString("id"), it.optString("sender_type"), it.optString("sender_name"), it.optNullableString("sender_role"),
                        it.optString("body"), it.optString("created_at"))
                }
            },
        )
    }

    /**
     * Opens a thread; the reply is ignored, so the caller reloads the list to see it.
     */
    suspend fun createSupportConversation(session: WebPosSession, subject: String, contactName: String) {
        call("POST", "/api/pos/support/conversations", JSONObject().put("branch_id", session.branchId).put("subject", subject).put("contact_name", contactName))
    }

    /**
     * The text is sent under the key body.
     */
    suspend fun sendSupportMessage(session: WebPosSession, conversationId: String, text: String) {
        call("POST", "/api/pos/support/messages", JSONObject().put("branch_id", session.branchId).put("conversation_id", conversationId).put("body", text))
    }

    /**
     * Closes a thread by its conversation id; the reply is ignored.
     */
    suspend fun closeSupportConversation(session: WebPosSession, id: String) {
        call("POST", "/api/pos/support/close", JSONObject().put("branch_id", session.branchId).put("conversation_id", id))
    }

    /** The signed-in employee's UI language ("th", "en" or "lo"), kept on the server for every device. */
    suspend fun employeeLanguage(session: WebPosSession): String =
        call("GET", "/api/pos/employee-language?branch_id=${queryValue(session.branchId)}").optString("language")

    /** Saves the signed-in employee's UI language; the reply is the stored code. */
    suspend fun updateEmployeeLanguage(session: WebPosSession, code: String): String =
        call("POST", "/api/pos/employee-language", JSONObject().put("branch_id", session.branchId).put("language", code)).optString("language")

    /** The store's package, what is due, the packages on offer, its requests and receipts. */
    suspend fun subscriptionOverview(session: WebPosSession): WebSubscriptionOverview =
        parseSubscriptionOverview(call("GET", "/api/pos/subscription?branch_id=${queryValue(session.branchId)}"))

    /** Whether the store's package lets this device work now, and what is due where, for the lock it shows. */
    suspend fun subscriptionRuntime(session: WebPosSession): WebSubscriptionRuntime {
        // getJSONObject throws when the reply has no "runtime". Inside it, days_remaining and
        // amount_due become null when absent or null, and a blank currency becomes "THB".
        val data = call("GET", "/api/pos/subscription/runtime?branch_id=${queryValue(session.branchId)}").getJSONObject("runtime")
        return WebSubscriptionRuntime(
            exempt = data.optBoolean("exempt"),
            locked = data.optBoolean("locked"),
            lockReason = data.optNullableString("lock_reason"),
            lifecycleStatus = data.optString("lifecycle_status"),
            expiresAt = data.optNullableString("expires_at"),
            daysRemaining = data.optNullableInt("days_remaining"),
            packageName = data.optString("package_name"),
            billingInterval = data.optString("billing_interval"),
            amountDue = data.optNullableDouble("amount_due"),
            currency = data.optString("currency").ifBlank { "THB" },
            bankName = data.optString("bank_name"),
            accountName = data.optString("account_name"),
            accountNumber = data.optString("account_number"),
        )
    }

    /**
     * Sends a package request (renewal_intent, custom_quote_request) or a payment_notice with its
     * slip, as a multipart form; a repeated requestKey answers the request already made.
     */
    suspend fun submitSubscriptionRequest(
        session: WebPosSession,
        requestKey: String,
        requestKind: String,
        packageId: String?,
        billingInterval: String?,
        slip: WebSubscriptionSlip?,
    ): WebSubscriptionSubmitResult {
        // linkedMapOf keeps insertion order, so the form fields go out branch, key and kind first.
        // A null packageId or billingInterval adds no field rather than an empty one.
        val fields = linkedMapOf("branch_id" to session.branchId, "request_key" to requestKey, "request_kind" to requestKind)
        packageId?.let { fields["package_id"] = it }
        billingInterval?.let { fields["billing_interval"] = it }
        // Uses a 10-second connect and 60-second read timeout; slip may be null for requests that
        // carry no file.
        return parseSubscriptionSubmitResult(callMultipart("/api/pos/subscription/requests", slip, 10_000, 60_000, fields))
    }

    /**
     * Builds the Bearer header that the print-agent calls pass to call.
     */
    private fun agentAuthorization(agentKey: String) = mapOf("Authorization" to "Bearer $agentKey")

    /**
     * Runs the whole exchange on Dispatchers.IO. Opens the connection, sends headers, cookies and
     * an optional JSON body, reads the status and hands the reply to readEnvelope. It logs slow
     * requests, disconnects, and then returns the parsed object or rethrows the failure.
     */
    private suspend fun call(method: String, path: String, body: JSONObject? = null, connectTimeoutMs: Int = 10_000, readTimeoutMs: Int = 20_000, headers: Map<String, String> = emptyMap()): JSONObject = withContext(Dispatchers.IO) {
        // Throws IllegalArgumentException unless the path begins with exactly one slash, so every
        // request URL is base followed by an absolute path.
        require(path.startsWith("/") && !path.startsWith("//"))
        val url = URL("$base$path")
        val connection = url.openConnection() as HttpURLConnection
        // elapsedRealtime is monotonic, so the measured duration is not thrown off by wall-clock
        // changes during the request.
        val startedAt = SystemClock.elapsedRealtime()
        // Stays -1 when the request fails before a status is read, so the slow log then shows
        // status=-1.
        var responseCode = -1
        // Failures are captured rather than thrown at once, so the timing log and disconnect below
        // still run; getOrThrow rethrows the failure at the end.
        val result = runCatching {
            // With redirects off, a 3xx reply is not followed and reaches readEnvelope with its
            // own status.
            connection.instanceFollowRedirects = false
            // Caller timeouts are clamped: connect to 1000..30000 ms and read to 1000..60000 ms.
            // For example, 500 becomes 1000 and 90000 read becomes 60000.
            connection.connectTimeout = connectTimeoutMs.coerceIn(1_000, 30_000)
            connection.readTimeout = readTimeoutMs.coerceIn(1_000, 60_000)
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "ZenleLix-Native-Android/2")
            connection.setRequestProperty("X-ZenleLix-Client", "native-android")
            // Caller headers are set after the defaults, and setRequestProperty replaces a value
            // of the same name, so a caller can replace any default.
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // CookieManager.get returns request headers for the URI. Only the "Cookie" entry is
            // used, with its values joined by "; " into one header.
            cookieManager.get(url.toURI(), emptyMap()).forEach { (name, values) ->
                if (name.equals("Cookie", true)) connection.setRequestProperty("Cookie", values.joinToString("; "))
            }
            // Only calls with a body write one. GET calls pass no body and send no Content-Type.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // use closes the output stream after the UTF-8 bytes are written, which completes
                // the request body before the status is read.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the status line; it is kept
            // outside the block for the slow log.
            responseCode = connection.responseCode
            readEnvelope(connection, url, responseCode)
        }
        // A request that takes 2500 ms or more is logged. For example, 3100 ms is logged and 2400
        // ms is not.
        val duration = SystemClock.elapsedRealtime() - startedAt
        // Only the part of the path before "?" is logged, so query values such as branch ids and
        // search text stay out of the log.
        if (duration >= 2_500) Log.w("ZenleLixHttp", "Slow POS API $method ${path.substringBefore("?")} ${duration}ms status=$responseCode")
        // Disconnects on success and on failure alike, since it runs after runCatching.
        connection.disconnect()
        // Returns readEnvelope's object or rethrows whatever was caught, including timeouts and
        // parse errors.
        result.getOrThrow()
    }
}

/** Sale lines as an order takes them: price, options as chosen and their receipt text. */
private fun orderLines(lines: List<DemoReceiptLine>): JSONArray = JSONArray(lines.map { line ->
    JSONObject().put("product_id", line.productId).put("name", line.name).put("quantity", line.quantity).put("unit_price", line.unitPrice.bahtText())
        .put("cart_line_id", line.cartLineId ?: JSONObject.NULL).put("notes", line.notes ?: JSONObject.NULL)
        .put("native_choice", line.nativeChoiceJson?.let(::JSONObject) ?: JSONObject.NULL)
})

/**
 * A null receiver or missing object gives an empty map. Each key maps to optBoolean, so a value
 * that is not a boolean reads as false.
 */
private fun JSONObject?.booleans(): Map<String, Boolean> =
    this?.keys()?.asSequence()?.associateWith { optBoolean(it) }.orEmpty()

/**
 * The branches keep the reply's order; a store without "branches" gets an empty list.
 */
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

/**
 * Builds the session from a reply object; every field has a fallback, so a sparse object still
 * parses.
 */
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

/**
 * Accepts the settings wrapped in "store" or at the top level of the reply, so both the read and
 * the save replies parse.
 */
internal fun parseStoreSettings(data: JSONObject): WebStoreSettings {
    val store = data.optJSONObject("store") ?: data
    return WebStoreSettings(
        store.optString("id"),
        code = store.optString("code"),
        displayName = store.optString("display_name").ifBlank { store.optString("name") },
        logoUrl = store.optString("logo_url"),
        companyAddress = store.optString("company_address"),
        contactPhone = store.optString("contact_phone"),
    )
}

/**
 * Accepts the settings wrapped in "notification_settings" or at the top level of the reply.
 */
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

/**
 * Turns a QR activity reply into events, dropping rows that are not objects, have an unknown type,
 * or lack valid UUIDs.
 */
internal fun parseQrActivityPage(data: JSONObject, fallbackCursor: String): WebQrActivityPage {
    val rows = data.optJSONArray("events") ?: JSONArray()
    val events = buildList {
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            val eventType = row.optString("event_type")
            // Only order, call_staff and request_checkout events are kept; any other type is
            // skipped.
            if (eventType !in setOf("order", "call_staff", "request_checkout")) continue
            val orderId = row.optString("order_id")
            val tableId = row.optString("table_id")
            // Both order_id and table_id must parse as UUIDs, or the row is skipped. The event's
            // id is its order id.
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
    // When the reply gives no cursor or server time, the caller's since value is reused, so the
    // next poll asks again from the same point.
    return WebQrActivityPage(
        events = events,
        cursor = data.optString("cursor").ifBlank { fallbackCursor },
        serverTime = data.optString("server_time").ifBlank { fallbackCursor },
    )
}

/**
 * Checks a table-order QR reply before accepting it. Each check throws IllegalArgumentException
 * with a short code, or MalformedURLException from URL, on the first failure.
 */
internal fun parseTableOrderQr(
    data: JSONObject,
    expectedTableId: String,
    trustedOrigin: String,
): WebTableOrderQr {
    // The reply must be for the table that was asked about, or qr_table_scope_mismatch is thrown.
    require(data.optString("table_id") == expectedTableId) { "qr_table_scope_mismatch" }
    // trustedOrigin is the client's base, so the order link is compared with the host and port the
    // app talks to.
    val trustedBase = URL(trustedOrigin)
    // A missing or malformed order_url makes the URL constructor throw MalformedURLException
    // before any require runs.
    val orderUrl = URL(data.optString("order_url"))
    // The order link must point at the trusted origin's table-order pages over HTTPS.
    require(
        orderUrl.protocol == "https" &&
            orderUrl.host.equals(trustedBase.host, ignoreCase = true) &&
            orderUrl.port == trustedBase.port &&
            orderUrl.path.startsWith("/table-order/"),
    ) { "qr_order_url_untrusted" }
    // The image must be a base64 PNG data URL of at most 1,500,000 characters; the prefix is
    // stripped only after this check.
    val dataUrl = data.optString("qr_data_url")
    require(
        dataUrl.startsWith("data:image/png;base64,") &&
            dataUrl.length <= 1_500_000,
    ) { "qr_image_invalid" }
    // Both ids must parse as UUIDs, or qr_server_session_invalid is thrown.
    val qrSessionId = data.optString("qr_session_id")
    val tableSessionId = data.optString("table_session_id")
    require(
        runCatching { UUID.fromString(qrSessionId) }.isSuccess &&
            runCatching { UUID.fromString(tableSessionId) }.isSuccess,
    ) { "qr_server_session_invalid" }
    // expires_at must parse with Instant.parse; the stored value is the original text.
    val expiresAt = data.optString("expires_at")
    require(runCatching { Instant.parse(expiresAt) }.isSuccess) { "qr_expiry_invalid" }
    // tableId is the expected id, which the first check proved equal to the reply's. orderUrl
    // keeps the original string that passed the checks.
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

/**
 * True when the metadata has any key other than source and pos_edit_updated_at. A null object or
 * one holding only those keys gives false; adding any other key gives true.
 */
internal fun hasDiningCustomMetadata(metadata: JSONObject?): Boolean =
    metadata?.keys()?.asSequence()?.any { it !in setOf("source", "pos_edit_updated_at") } == true

/**
 * Chooses each product's image in order: the media entry's thumbnail_url, then its image_url, then
 * the product's own imageUrl, taking the first that is https after trimming.
 */
internal fun mergeCanonicalProductMedia(
    products: List<WebPosProduct>,
    images: JSONObject,
): List<WebPosProduct> = products.map { product ->
    val media = images.optJSONObject(product.id)
    // When none of the candidates is https, imageUrl becomes null, so a product's own non-https
    // URL is replaced rather than kept.
    val resolved = listOf(
        media?.optString("thumbnail_url"),
        media?.optString("image_url"),
        product.imageUrl,
    ).firstNotNullOfOrNull { value -> value?.trim()?.takeIf { it.startsWith("https://") } }
    product.copy(imageUrl = resolved)
}

/**
 * Parses an optional special price. Null, JSON null, blank, the text "null", text Satang.fromBaht
 * cannot parse, and negative amounts all give null, while zero is kept.
 */
internal fun parseOptionalSpecialPrice(raw: Any?): Satang? {
    val text = raw?.takeUnless { it == JSONObject.NULL }?.toString()
        ?.takeIf { it.isNotBlank() && it != "null" }
        ?: return null
    return runCatching { Satang.fromBaht(text) }
        .getOrNull()
        ?.takeIf { it >= Satang.ZERO }
}

/**
 * Builds receipt history from a reply, or from a single record wrapped by paidBill, orderRecovery
 * or payDiningBill. Branch and store details come from the reply's branch object with the session
 * as fallback; records without an orderId are skipped.
 */
internal fun parseHistory(
    data: JSONObject,
    session: WebPosSession,
    context: Context,
): WebReceiptHistory {
    val branch = data.optJSONObject("branch")
    val store = branch?.optJSONObject("store_profile")
    // A blank or missing branch name falls back to session.branchName, and likewise the store's
    // display name to session.storeName.
    val branchName = branch?.optString("name")?.takeIf { it.isNotBlank() } ?: session.branchName
    val storeName = store?.optString("display_name")?.takeIf { it.isNotBlank() }
        ?: session.storeName
    // Address and phone stay null when blank, so the receipt can leave those lines out.
    val companyAddress = store?.optString("company_address")?.takeIf { it.isNotBlank() }
    val contactPhone = store?.optString("contact_phone")?.takeIf { it.isNotBlank() }
    val records = data.optJSONArray("records") ?: JSONArray()
    val historyRecords = buildList {
        for (index in 0 until records.length()) {
            val source = records.optJSONObject(index) ?: continue
            // A record without an orderId is skipped; paidBill and orderRecovery then fail at
            // single().
            val orderId = source.optString("orderId").takeIf { it.isNotBlank() } ?: continue
            // A missing order number falls back to the order id, so a receipt always shows some
            // number.
            val orderNumber = source.optString("orderNo").takeIf { it.isNotBlank() } ?: orderId
            val total = source.optMoney("totalAmount")
            val paidTotal = source.optMoney("paidTotal")
            val payments = source.optJSONArray("paymentMethods") ?: JSONArray()
            val methods = buildList {
                for (methodIndex in 0 until payments.length()) {
                    // Blank entries in paymentMethods are dropped and the rest keep their order.
                    payments.optString(methodIndex).takeIf { it.isNotBlank() }?.let(::add)
                }
            }
            val receivedCash = source.optMoney("cashReceived")
            // received is cashReceived when that is above zero, otherwise paidTotal.
            val received = when {
                receivedCash > Satang.ZERO -> receivedCash
                "cash" in methods -> paidTotal
                else -> paidTotal
            }
            val change = source.optMoney("changeAmount")
            // Rows that are not objects, or whose quantity is zero or less, are dropped by
            // receiptLines.
            val lines = receiptLines(source.optJSONArray("items") ?: JSONArray())
            // paymentMethod is "bank_transfer" whenever that method appears in the list, otherwise
            // "cash"; for example, cash plus bank_transfer gives bank_transfer. subtotal is kept
            // only when above zero, and cashier name falls back to the session when blank or "-".
            val receipt = DemoSaleReceipt(
                orderId = orderId,
                orderNo = orderNumber,
                createdAtMs = isoMillis(source.optString("createdAt")),
                branchName = branchName,
                deviceCode = session.deviceCode,
                orderTypeLabel = if (source.optString("orderType") == "dine_in") {
                    context.getString(R.string.pos_mode_table)
                } else {
                    context.getString(R.string.pos_mode_takeaway)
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
                tableName = null,
                paymentMethod = if ("bank_transfer" in methods) "bank_transfer" else "cash",
                discount = source.optMoney("discountAmount"),
                subtotal = source.optMoney("subtotal").takeIf { it > Satang.ZERO },
            )
            // The record repeats the receipt's time and the full method list.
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
    // Pagination fallbacks come from the records themselves. With 3 records and no pagination:
    // page 1, pageSize 3, total 3, totalPages 1. With none: pageSize 1, total 0, totalPages 0.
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

/**
 * getString makes an order without an id throw. Money fields read Satang.ZERO when missing, and
 * created_at falls back to the current time.
 */
private fun parseOrderSnapshot(order: JSONObject): WebOrderSnapshot = WebOrderSnapshot(
    id = order.getString("id"),
    orderNo = order.optString("order_no"),
    status = order.optString("status"),
    shiftId = order.optNullableString("shift_id"),
    total = order.optMoney("total"),
    paidTotal = order.optMoney("paid_total"),
    createdAtMs = isoMillis(order.optString("created_at")),
)

/**
 * A blank product_id falls back in turn, finally to "unknown-" plus the row index, for example
 * unknown-2 for the third row; a blank name falls back to that id.
 */
private fun receiptLines(rows: JSONArray): List<DemoReceiptLine> {
    return buildList {
        for (index in 0 until rows.length()) {
            val item = rows.optJSONObject(index) ?: continue
            val productId = item.optString("product_id")
                .ifBlank { item.optString("").ifBlank { "unknown-$index" } }
            val name = item.optString("name").ifBlank { productId }
            // A missing quantity reads 0, so rows without one are left off the receipt.
            val quantity = item.optInt("quantity", 0)
            if (quantity > 0) {
                add(DemoReceiptLine(productId, name, quantity, item.optMoney("unit_price")))
            }
        }
    }
}

/**
 * Missing, JSON null or unparseable values read as Satang.ZERO. Numbers and strings both go
 * through their text form, so 12.5 and "12.5" parse the same way.
 */
private fun JSONObject.optMoney(key: String): Satang =
    opt(key)?.takeIf { it != JSONObject.NULL }
        ?.toString()
        ?.let { value -> runCatching { Satang.fromBaht(value) }.getOrNull() }
        ?: Satang.ZERO

/**
 * A blank or unparseable timestamp gives the current time instead of failing, so a receipt is
 * never left without a time.
 */
private fun isoMillis(value: String?): Long =
    value?.takeIf { it.isNotBlank() }
        ?.let { raw -> runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull() }
        ?: System.currentTimeMillis()

/**
 * Form-encodes one query value as UTF-8. A space becomes "+" and a comma "%2C", so joined id lists
 * arrive as a single parameter.
 */
private fun queryValue(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())

/**
 * A direct https URL in the item wins; only when there is none is an object path turned into a
 * public URL.
 */
internal fun productImageUrlFrom(
    item: JSONObject,
    supabaseUrl: String = "",
): String? = directProductImageUrl(item)
    ?: publicProductMediaUrl(productMediaObjectPath(item), supabaseUrl)

/**
 * Builds the public product-media URL for an object path under an https base.
 */
internal fun publicProductMediaUrl(
    objectPath: String?,
    supabaseUrl: String,
): String? {
    // A null or blank path gives null before the base is looked at.
    val path = objectPath?.trim()?.trimStart(*charArrayOf())?.takeIf { it.isNotBlank() } ?: return null
    val base = supabaseUrl.trim().trimEnd(*charArrayOf())
    // When supabaseUrl is not an https base after trimming, no URL is built and null is returned.
    if (!base.startsWith("https://")) return null
    // The path is appended under /storage/v1/object/public/product-media/ on that base.
    return "$base/storage/v1/object/public/product-media/$path"
}

/**
 * Searches the item for the first https image URL among several key spellings, first at the top
 * level, then in nested objects, then in each element of asset arrays.
 */
private fun directProductImageUrl(item: JSONObject): String? {
    val urlKeys = listOf(
        "image_url", "imageUrl", "photo_url", "photoUrl", "thumbnail_url", "thumbnailUrl",
        "display_url", "displayUrl",
    )
    // Keys are tried in the listed order and the first https value wins, so image_url beats
    // thumbnail_url when both are present.
    urlKeys.firstNotNullOfOrNull(item::optHttpsUrl)?.let { return it }
    // firstNotNullOfOrNull and forEach are inline, so the return in the lambda leaves
    // directProductImageUrl at once with the first match.
    listOf("media", "media_asset", "mediaAsset", "product_media_asset", "productMediaAsset")
        .mapNotNull(item::optJSONObject)
        .forEach { nested -> urlKeys.firstNotNullOfOrNull(nested::optHttpsUrl)?.let { return it } }
    // Array elements are checked in index order, and elements that are not objects are skipped.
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

/**
 * Finds an object path with the same search order as directProductImageUrl, using only the path
 * keys.
 */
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

/**
 * Accepts any non-blank trimmed value that is not an http or https URL.
 */
private fun JSONObject.optPath(key: String): String? =
    optString(key).trim().takeIf { it.isNotBlank() && !it.startsWith("http://") && !it.startsWith("https://") }

/**
 * Reads one catalog page together with its branch, pagination, category and branch lists; each
 * missing part is replaced by an empty object or array.
 */
internal fun parseCatalogPage(data: JSONObject): WebCatalogPage {
    val rows = data.optJSONArray("items") ?: JSONArray()
    val branch = data.optJSONObject("branch") ?: JSONObject()
    val pagination = data.optJSONObject("pagination") ?: JSONObject()
    val categories = data.optJSONArray("categories") ?: JSONArray()
    val branches = data.optJSONArray("branches") ?: JSONArray()
    return WebCatalogPage(
        items = List(rows.length()) { index ->
            rows.getJSONObject(index).let {
                // stock and sold30d become null for JSON null, so "unknown" is told apart from
                // zero. mode defaults to "unit_only" and active to true.
                WebCatalogRow(
                    id = it.optString("id"),
                    name = it.optString("name"),
                    sku = it.optString("sku"),
                    category = it.optString("category"),
                    price = it.optMoney("price"),
                    stock = if (it.isNull("stock")) null else it.optDouble("stock"),
                    sold30d = if (it.isNull("sold_30d")) null else it.optInt("sold_30d"),
                    baseUnit = it.optString("base_unit"),
                    reorderLevel = it.optDouble("reorder_level", 0.0),
                    avgUnitCost = it.optDouble("avg_unit_cost", 0.0),
                    lastPurchaseUnitCost = it.optDouble("last_purchase_unit_cost", 0.0),
                    mode = it.optString("mode", "unit_only"),
                    active = it.optBoolean("active", true),
                    recommended = it.optBoolean("recommended"),
                    specialPrice = parseOptionalSpecialPrice(it.opt("special_price")),
                    updatedAt = it.optString("updated_at"),
                )
            }
        },
        page = pagination.optInt("page", 1),
        totalPages = pagination.optInt("total_pages", 1),
        total = pagination.optInt("total", rows.length()),
        editable = data.optBoolean("editable"),
        branchId = branch.optString("id"),
        branchName = branch.optString("name"),
        categories = List(categories.length()) { categories.optString(it) }.filter { it.isNotBlank() },
        branches = List(branches.length()) { index ->
            branches.getJSONObject(index).let { WebCatalogBranch(it.optString("id"), it.optString("name"), it.optString("code"), it.optString("role")) }
        },
    )
}

/**
 * Reads shift history with its filters, totals and rows; missing sections become empty objects, so
 * their numbers read as zero.
 */
internal fun parseShiftHistory(data: JSONObject): WebShiftHistorySnapshot {
    val filters = data.optJSONObject("filters") ?: JSONObject()
    val options = filters.optJSONArray("branch_options") ?: JSONArray()
    val summary = data.optJSONObject("summary") ?: JSONObject()
    val rows = data.optJSONArray("shifts") ?: JSONArray()
    return WebShiftHistorySnapshot(
        filters = WebShiftHistoryFilters(
            selfOnly = filters.optBoolean("self_only"),
            canViewBranchWide = filters.optBoolean("can_view_branch_wide"),
            selectedBranchId = filters.optString("selected_branch_id"),
            branchOptions = List(options.length()) { index ->
                options.getJSONObject(index).let { WebShiftBranchOption(it.optString("id"), it.optNullableString("code"), it.optNullableString("name")) }
            },
        ),
        summary = WebShiftHistorySummary(
            shiftCount = summary.optInt("shift_count"),
            orderCount = summary.optInt("order_count"),
            cancelledOrderCount = summary.optInt("cancelled_order_count"),
            salesTotal = summary.optMoney("sales_total"),
            cashTotal = summary.optMoney("cash_total"),
            transferTotal = summary.optMoney("transfer_total"),
        ),
        shifts = List(rows.length()) { index ->
            val row = rows.getJSONObject(index)
            val metrics = row.optJSONObject("metrics") ?: JSONObject()
            // expectedCash and actualCash are null when the field is null or blank, and otherwise
            // parsed by optMoney. closedAtMs is null while the shift is open.
            WebShiftHistoryRow(
                id = row.optString("id"),
                branchId = row.optString("branch_id"),
                branchCode = row.optNullableString("branch_code"),
                branchName = row.optNullableString("branch_name"),
                openedByName = row.optString("opened_by_name"),
                closedByName = row.optNullableString("closed_by_name"),
                openedAtMs = isoMillis(row.optString("opened_at")),
                closedAtMs = row.optNullableString("closed_at")?.let(::isoMillis),
                status = row.optString("status"),
                openingCash = row.optMoney("opening_cash"),
                expectedCash = row.optNullableString("expected_cash")?.let { row.optMoney("expected_cash") },
                actualCash = row.optNullableString("actual_cash")?.let { row.optMoney("actual_cash") },
                metrics = WebShiftMetrics(
                    orderCount = metrics.optInt("order_count"),
                    cancelledOrderCount = metrics.optInt("cancelled_order_count"),
                    salesTotal = metrics.optMoney("sales_total"),
                    cashTotal = metrics.optMoney("cash_total"),
                    transferTotal = metrics.optMoney("transfer_total"),
                ),
            )
        },
    )
}

/**
 * currency_code defaults to "THB", and missing totals read as Satang.ZERO.
 */
internal fun parseSalesSummary(data: JSONObject): WebSalesSummarySnapshot {
    val best = data.optJSONArray("best_selling") ?: JSONArray()
    val trend = data.optJSONArray("trend") ?: JSONArray()
    return WebSalesSummarySnapshot(
        currencyCode = data.optString("currency_code", "THB"),
        grossSales = data.optMoney("gross_sales"),
        netSales = data.optMoney("net_sales"),
        receiptCount = data.optInt("receipt_count"),
        cashTotal = data.optMoney("cash_total"),
        transferTotal = data.optMoney("transfer_total"),
        cardTotal = data.optMoney("card_total"),
        discountTotal = data.optMoney("discount_total"),
        taxTotal = data.optMoney("tax_total"),
        cancelledTotal = data.optMoney("cancelled_total"),
        averageReceipt = data.optMoney("average_receipt"),
        bestSelling = List(best.length()) { index ->
            best.getJSONObject(index).let {
                // quantitySold is a Double, so fractional quantities are kept.
                WebBestSellingProduct(
                    productId = it.optString("product_id"),
                    productName = it.optString("product_name"),
                    category = it.optString("category"),
                    quantitySold = it.optDouble("quantity_sold", 0.0),
                    grossAmount = it.optMoney("gross_amount"),
                    netAmount = it.optMoney("net_amount"),
                )
            }
        },
        trend = List(trend.length()) { index ->
            trend.getJSONObject(index).let { WebSalesTrendPoint(it.optString("key"), it.optString("label"), it.optMoney("net_sales"), it.optInt("receipt_count")) }
        },
    )
}

/**
 * Turns a member row into WebMemberRow; missing points and stamps read 0.
 */
private fun parseMember(row: JSONObject): WebMemberRow = WebMemberRow(
    id = row.optString("id"),
    name = row.optString("name"),
    phone = row.optString("phone"),
    email = row.optString("email"),
    points = row.optInt("points"),
    stamps = row.optInt("stamps"),
    updatedAt = row.optString("updated_at"),
)

/**
 * Turns a tax profile row into WebTaxProfileRow; lastIssuedAt is null until an invoice has been
 * issued to the profile.
 */
private fun parseTaxProfile(row: JSONObject): WebTaxProfileRow = WebTaxProfileRow(
    id = row.optString("id"),
    displayName = row.optString("display_name"),
    taxId = row.optString("tax_id"),
    entityType = row.optString("entity_type"),
    addressLine = row.optString("address_line"),
    subdistrict = row.optString("subdistrict"),
    district = row.optString("district"),
    province = row.optString("province"),
    postalCode = row.optString("postal_code"),
    invoiceCount = row.optInt("invoice_count"),
    lastIssuedAt = row.optNullableString("last_issued_at"),
)

/**
 * Zones and tables are read independently; a table's zoneId points into the zones list.
 */
private fun parseTableFloor(data: JSONObject): WebTableFloor {
    val zones = data.optJSONArray("zones") ?: JSONArray()
    val tables = data.optJSONArray("tables") ?: JSONArray()
    return WebTableFloor(
        zones = List(zones.length()) { index ->
            zones.getJSONObject(index).let { WebTableZone(it.optString("id"), it.optString("name"), it.optString("color")) }
        },
        tables = List(tables.length()) { index -> parseDiningTable(tables.getJSONObject(index)) },
    )
}

/**
 * zoneId, sessionId and orderId are null when blank or JSON null, so a free table has no session.
 */
private fun parseDiningTable(row: JSONObject): WebDiningTable =
    WebDiningTable(
        id = row.optString("id"),
        zoneId = row.optString("zone_id").takeIf { it.isNotBlank() && !row.isNull("zone_id") },
        code = row.optString("code"),
        name = row.optString("name"),
        capacity = row.optInt("capacity"),
        status = row.optString("status"),
        sessionId = row.optString("session_id").takeIf { it.isNotBlank() && !row.isNull("session_id") },
        orderId = row.optString("order_id").takeIf { it.isNotBlank() && !row.isNull("order_id") },
        zoneName = row.optString("zone_name"),
        section = row.optString("section"),
        billNo = row.optNullableString("bill_no"),
        activeOrders = row.optInt("active_orders"),
    )

/**
 * sourceId and targetId are the table ids the server echoes back, not the ones the caller sent.
 */
private fun parseTableMove(data: JSONObject): WebTableMoveResult = WebTableMoveResult(
    sourceId = data.optString("source_table_id"),
    targetId = data.optString("target_table_id"),
    billSessionId = data.optString("table_session_id"),
    orderId = data.optNullableString("order_id"),
    moved = data.optBoolean("moved"),
)

/**
 * objects throws when the lines array holds something that is not an object. Each line's flag
 * comes from hasDiningCustomMetadata.
 */
private fun parseDiningBill(source: JSONObject): WebDiningBill = WebDiningBill(
    sessionId = source.optNullableString("session_id"),
    sessionStatus = source.optNullableString("session_status"),
    orderId = source.optNullableString("order_id"),
    orderNo = source.optNullableString("order_no"),
    orderStatus = source.optNullableString("order_status"),
    lines = source.objects("lines").map {
        WebDiningLine(it.optString("product_id"), it.optString("name"), it.optInt("quantity"), it.optMoney("unit_price"), it.optNullableString("notes"),
            hasDiningCustomMetadata(it.optJSONObject("metadata")))
    },
    paid = source.optBoolean("paid"),
    total = source.optMoney("total"),
    discount = source.optMoney("discount"),
)

/**
 * Accepts the policy wrapped in "policy" or at the top level; ttlMinutes is null when the field is
 * null or missing.
 */
private fun parseTableQrPolicy(data: JSONObject): WebTableQrPolicy {
    val source = data.optJSONObject("policy") ?: data
    return WebTableQrPolicy(
        tableId = source.optString("table_id"),
        tableCode = source.optString("table_code"),
        tableName = source.optString("table_name"),
        mode = source.optString("mode"),
        ttlMinutes = if (source.isNull("ttl_minutes")) null else source.optInt("ttl_minutes"),
    )
}

/**
 * Reads the saved flags, the effective flags and the forced-by-IT flags; each reads false when
 * missing.
 */
private fun parseOrderKitchenPolicy(data: JSONObject): WebOrderKitchenPolicy {
    val source = data.optJSONObject("policy") ?: data
    return WebOrderKitchenPolicy(
        branchId = source.optString("branch_id"),
        popupEnabled = source.optBoolean("popup_enabled"),
        kitchenAutoSendEnabled = source.optBoolean("kitchen_auto_send_enabled"),
        kitchenAutoPrintEnabled = source.optBoolean("kitchen_auto_print_enabled"),
        effectivePopupEnabled = source.optBoolean("effective_popup_enabled"),
        effectiveKitchenAutoSendEnabled = source.optBoolean("effective_kitchen_auto_send_enabled"),
        effectiveKitchenAutoPrintEnabled = source.optBoolean("effective_kitchen_auto_print_enabled"),
        popupForcedByIt = source.optBoolean("popup_forced_by_it"),
        sendForcedByIt = source.optBoolean("send_forced_by_it"),
        printForcedByIt = source.optBoolean("print_forced_by_it"),
    )
}

/**
 * isNull is also true for a missing key, so a missing, null or blank value gives null.
 */
private fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/**
 * Items keep the reply's order. When unread_count is missing, the unread items are counted: 5
 * items with 2 read give 3.
 */
internal fun parseNewsFeed(data: JSONObject): WebNewsFeed {
    val rows = data.optJSONArray("items") ?: JSONArray()
    val items = List(rows.length()) { index ->
        rows.getJSONObject(index).let {
            WebNewsItem(
                id = it.optString("id"),
                title = it.optString("title"),
                body = it.optString("body"),
                publishedAt = it.optString("published_at"),
                imageUrl = it.optNullableString("image_url"),
                linkUrl = it.optNullableString("link_url"),
                isLatest = it.optBoolean("is_latest"),
                isRead = it.optBoolean("is_read"),
            )
        }
    }
    return WebNewsFeed(items, data.optInt("unread_count", items.count { !it.isRead }))
}

/**
 * Missing and null give null, and so does NaN, which optDouble returns for text that is not a
 * number.
 */
private fun JSONObject.optNullableDouble(key: String): Double? =
    if (isNull(key) || !has(key)) null else optDouble(key).takeIf { !it.isNaN() }

/**
 * Missing and null give null; a value that is not a number reads as 0.
 */
private fun JSONObject.optNullableInt(key: String): Int? =
    if (isNull(key) || !has(key)) null else optInt(key)

/**
 * A missing array gives an empty list. getJSONObject throws when an element is not an object.
 */
private fun JSONObject.objects(key: String): List<JSONObject> =
    optJSONArray(key)?.let { rows -> List(rows.length()) { rows.getJSONObject(it) } }.orEmpty()

/**
 * The top-level currency, defaulting to "THB" when blank, also fills the due block and each
 * receipt whose own currency is blank.
 */
internal fun parseSubscriptionOverview(data: JSONObject): WebSubscriptionOverview {
    val issuer = data.optJSONObject("issuer") ?: JSONObject()
    val currency = data.optString("currency").ifBlank { "THB" }
    return WebSubscriptionOverview(
        storeCode = data.optString("store_code"),
        storeName = data.optString("store_name"),
        packageId = data.optNullableString("package_id"),
        packageCode = data.optNullableString("package_code"),
        packageName = data.optString("package_name"),
        contractStatus = data.optString("contract_status"),
        billingInterval = data.optString("billing_interval"),
        expiresAt = data.optNullableString("expires_at"),
        daysRemaining = data.optNullableInt("days_remaining"),
        amountPerCycle = data.optNullableDouble("amount_per_cycle"),
        currency = currency,
        internalDemo = data.optBoolean("internal_demo"),
        packages = data.objects("packages").map {
            // Prices and limits are nullable, so "no price" or "no limit" is told apart from zero.
            WebSubscriptionPackage(
                id = it.optString("id"),
                code = it.optString("code"),
                name = it.optString("name"),
                monthlyPrice = it.optNullableDouble("monthly_price"),
                yearlyPrice = it.optNullableDouble("yearly_price"),
                contactSales = it.optBoolean("contact_sales"),
                maxBranches = it.optNullableInt("max_branches"),
                maxDevices = it.optNullableInt("max_devices"),
                maxUsers = it.optNullableInt("max_users"),
            )
        },
        requests = data.objects("requests").map {
            WebSubscriptionRequest(
                id = it.optString("id"),
                status = it.optString("status"),
                packageId = it.optNullableString("package_id"),
                packageName = it.optString("package_name"),
                billingInterval = it.optString("billing_interval"),
                expectedAmount = it.optNullableDouble("expected_amount"),
                amount = it.optNullableDouble("amount"),
                kind = it.optString("kind"),
                hasEvidence = it.optBoolean("has_evidence"),
                submittedAt = it.optString("submitted_at"),
            )
        },
        due = data.optJSONObject("due")?.let {
            // due is null when the reply has no "due" object; its amounts default to 0.0.
            WebSubscriptionDue(
                status = it.optString("status"),
                payableNow = it.optBoolean("payable_now"),
                selfServicePaymentAllowed = it.optBoolean("self_service_payment_allowed"),
                supportRequired = it.optBoolean("support_required"),
                dueAt = it.optNullableString("due_at"),
                amountDue = it.optDouble("amount_due", 0.0),
                amountPaid = it.optDouble("amount_paid", 0.0),
                outstanding = it.optDouble("outstanding", 0.0),
                currency = it.optString("currency").ifBlank { currency },
                billingInterval = it.optString("billing_interval"),
                packageName = it.optNullableString("package_name"),
                openRequestStatus = it.optNullableString("open_request_status"),
                openRequestId = it.optNullableString("open_request_id"),
                accessLocked = it.optBoolean("access_locked"),
            )
        },
        issuer = parseSubscriptionIssuer(issuer),
        receipts = data.objects("receipts").map {
            WebSubscriptionReceipt(
                id = it.optString("id"),
                number = it.optString("number"),
                issuedAt = it.optString("issued_at"),
                amount = it.optDouble("amount", 0.0),
                currency = it.optString("currency").ifBlank { currency },
                packageName = it.optString("package_name"),
                billingInterval = it.optString("billing_interval"),
            )
        },
        itConnected = data.optBoolean("it_connected"),
    )
}

/**
 * Missing issuer fields read as empty strings.
 */
private fun parseSubscriptionIssuer(issuer: JSONObject): WebSubscriptionIssuer = WebSubscriptionIssuer(
    name = issuer.optString("name"),
    bankName = issuer.optString("bank_name"),
    accountName = issuer.optString("account_name"),
    accountNumber = issuer.optString("account_number"),
    promptPayId = issuer.optString("promptpay_id"),
)

/** A package request's reply, the request itself or wrapped in "request". */
private fun parseSubscriptionSubmitResult(reply: JSONObject): WebSubscriptionSubmitResult {
    // already_submitted is true when a repeated request key returned the existing request rather
    // than a new one.
    val source = reply.optJSONObject("request") ?: reply
    return WebSubscriptionSubmitResult(
        id = source.optString("id"),
        status = source.optString("status"),
        alreadySubmitted = source.optBoolean("already_submitted"),
        provisionalAccessGranted = source.optBoolean("provisional_access_granted"),
    )
}

/**
 * active defaults to true when the row leaves it out.
 */
internal fun parseSettingsBranch(source: JSONObject): WebSettingsBranch = WebSettingsBranch(
    id = source.optString("id"),
    code = source.optString("code"),
    name = source.optString("name"),
    address = source.optString("address"),
    active = source.optBoolean("active", true),
)

/**
 * Reads the device code and name from the keys "code" and "name"; the users snapshot reads
 * device_code and device_name instead.
 */
internal fun parseSettingsDevice(source: JSONObject): WebSettingsDevice = WebSettingsDevice(
    id = source.optString("id"),
    branchId = source.optString("branch_id"),
    deviceCode = source.optString("code"),
    deviceName = source.optString("name"),
    deviceType = source.optString("device_type"),
    status = source.optString("status"),
    locked = source.optBoolean("locked"),
    counterName = source.optString("counter_name"),
    location = source.optString("location"),
    lastSeenAt = source.optNullableString("last_seen_at"),
)

/**
 * Accepts settings wrapped in "tax_settings" or at the top level; a missing rate_pct reads 0.0.
 */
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

/**
 * role defaults to "staff" and scope_mode to "all"; a blank or "null" device id becomes null.
 */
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
            // lastSeenAt is null when blank or the text "null", the same rule as deviceId above.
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

/**
 * qr_mode defaults to "promptpay_link" as in activePaymentAccounts; branch active defaults to
 * true, while account active defaults to false.
 */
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
