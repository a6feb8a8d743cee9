/*
 * Holds a payment account's bank fields, PromptPay phone, QR image URL and QR mode, all as
 * strings.
 */
package com.zenlelix.pos.next.core.webpos

data class WebPaymentAccount(
    val id: String,
    val bankName: String,
    val accountName: String,
    val accountNumber: String,
    val promptPayPhone: String,
    val qrImageUrl: String,
    val qrMode: String,
)
