/*
 * Models one menu pick for a cart line and checks its limits on construction. From the same fields
 * it derives a stable line id, a JSON payload, a receipt text and a preview price.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

data class NativeMenuSelection(
    val productId: String,
    val quantity: Int,
    val useSpecialPrice: Boolean,
    val selectedOptionIds: Set<String>,
    val note: String,
) {
    init {
        require(productId.isNotBlank() && quantity in 1..999)
        require(note.length <= 160 && selectedOptionIds.size <= 24)
    }

    val cartLineId: String
        get() {
            // Quantity is left out and the option ids are sorted, so picks that differ only in
            // count or option order share an id. The 0x1F separator keeps adjacent fields from
            // running together.
            val fingerprint = listOf(
                productId,
                if (useSpecialPrice) "special" else "regular",
                selectedOptionIds.sorted().joinToString(","),
                note.trim(),
            ).joinToString("\u001F")
            // Keeps 16 of the 32 digest bytes, which gives 32 hex characters after the product id.
            val hash = MessageDigest.getInstance("SHA-256")
                .digest(fingerprint.toByteArray(Charsets.UTF_8))
                .take(16)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            return "$productId:$hash"
        }

    fun toJson(): JSONObject = JSONObject()
        .put("cart_line_id", cartLineId)
        .put("price_kind", if (useSpecialPrice) "special" else "regular")
        .put("modifier_option_ids", JSONArray(selectedOptionIds.sorted()))
        .put("note", note.trim())

    fun receiptDescription(config: NativeProductOptionConfig): String {
        // A config for a different product yields an empty text rather than throwing.
        if (config.productId != productId) return ""
        val modifiers = config.groups.flatMap { group ->
            group.options.filter { it.id in selectedOptionIds }.map { it.name }
        }
        val customNote = note.trim().takeIf(String::isNotBlank)
        return (listOfNotNull(if (useSpecialPrice) "ราคาพิเศษ" else null) + modifiers + listOfNotNull(customNote))
            .joinToString(", ")
    }

    fun displayPrice(product: WebPosProduct, config: NativeProductOptionConfig): Satang? {
        if (product.id != productId) return null
        // A special-price pick on a product with no special price returns null.
        val base = if (useSpecialPrice) product.specialPrice ?: return null else product.price
        return config.previewPrice(base, selectedOptionIds)
    }
}
