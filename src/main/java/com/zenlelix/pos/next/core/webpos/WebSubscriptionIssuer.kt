/*
 * Immutable payee details for bank transfer and PromptPay, compared field by field.
 */
package com.zenlelix.pos.next.core.webpos

data class WebSubscriptionIssuer(
    val name: String,
    val bankName: String,
    val accountName: String,
    val accountNumber: String,
    val promptPayId: String
)
