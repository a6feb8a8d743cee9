package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.offline.DemoReceiptLine
import com.zenlelix.pos.next.core.offline.DemoSaleReceipt
import com.zenlelix.pos.next.core.pos.Satang
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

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
        tableQrPopupEnabled = source.optBoolean("table_qr_popup_enabled", true),
        tableQrSoundEnabled = source.optBoolean("table_qr_sound_enabled", true),
        tableQrSoundVolume = source.optDouble("table_qr_sound_volume", 0.8)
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
                    orderId = orderId,
                    tableId = tableId,
                    tableCode = row.optJSONObject("table")?.optString("table_code").orEmpty(),
                    eventType = eventType,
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
        nextCursor = data.optString("cursor").ifBlank { fallbackCursor },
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
        qrDataUrl = dataUrl.removePrefix("data:image/png;base64,"),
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
            val orderId = source.optString("").takeIf { it.isNotBlank() } ?: continue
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
                orderNumber = orderNumber,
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
                storeDisplayName = storeName,
                companyAddress = companyAddress,
                contactPhone = contactPhone,
                cashierName = source.optString("cashierName")
                    .takeIf { it.isNotBlank() && it != "-" }
                    ?: session.cashierName,
                null,
                paymentMethodRaw = if ("bank_transfer" in methods) "bank_transfer" else "cash",
                discountAmount = source.optMoney("discountAmount"),
                subtotal = source.optMoney("subtotal").takeIf { it > Satang.ZERO },
            )
            add(
                WebReceiptHistoryRecord(
                    orderId = orderId,
                    orderNumber = orderNumber,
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
        currentPage = pagination?.optInt("page", 1) ?: 1,
        pageSize = pagination?.optInt("page_size", historyRecords.size.coerceAtLeast(1))
            ?: historyRecords.size.coerceAtLeast(1),
        totalRecords = pagination?.optInt("total", historyRecords.size) ?: historyRecords.size,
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
