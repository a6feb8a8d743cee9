/*
 * Holds a dining session's order, its lines and its paid state, with total and discount in Satang;
 * it can tell whether the bill may still change and build a comparison key.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang

data class WebDiningBill(
    val sessionId: String?,
    val sessionStatus: String?,
    val orderId: String?,
    val orderNo: String?,
    val orderStatus: String?,
    val lines: List<WebDiningLine>,
    val paid: Boolean,
    val total: Satang,
    val discount: Satang = Satang.ZERO,
) {
    /**
     * True only when a session exists, its status is "open" or "ordering", any order is still
     * "queued", and the bill is unpaid.
     */
    val editable: Boolean get() = sessionId != null && sessionStatus in setOf("open", "ordering") && (orderId == null || orderStatus == "queued") && !paid
    /**
     * Fields are joined with "#", and each line becomes productId:quantity:unitPrice:notes:flag,
     * joined with "|". Null notes become empty, and orderNo and line names are left out.
     */
    fun fingerprint(): String = listOf(sessionId, sessionStatus, orderId, orderStatus, paid, total.value, discount.value, lines.joinToString("|") { "${it.productId}:${it.quantity}:${it.unitPrice.value}:${it.notes.orEmpty()}:${it.hasCustomMetadata}" }).joinToString("#")
}
