/*
 * Records one issued receipt; the issue time and billing interval are kept as plain strings.
 */
package com.zenlelix.pos.next.core.webpos

data class WebSubscriptionReceipt(
    val id: String,
    val number: String,
    val issuedAt: String,
    val amount: Double,
    val currency: String,
    val packageName: String,
    val billingInterval: String,
)
