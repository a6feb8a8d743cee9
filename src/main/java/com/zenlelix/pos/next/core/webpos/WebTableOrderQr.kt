/*
 * Immutable value grouping a table's identifiers, table and QR session ids, an order URL, an image
 * string and expiry text, all as strings.
 */
package com.zenlelix.pos.next.core.webpos

data class WebTableOrderQr(
    val tableId: String,
    val tableCode: String,
    val tableName: String,
    val tableSessionId: String,
    val qrSessionId: String,
    val orderUrl: String,
    val qrPngBase64: String,
    val expiresAt: String,
    val expiryMode: String
)
