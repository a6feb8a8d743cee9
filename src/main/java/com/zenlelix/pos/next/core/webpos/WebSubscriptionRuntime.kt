/*
 * Carries subscription runtime state as immutable values: exempt and locked flags, an optional
 * lock reason, optional expiry and days remaining, and payment details.
 */
package com.zenlelix.pos.next.core.webpos

data class WebSubscriptionRuntime(
    val exempt: Boolean,
    val locked: Boolean,
    val lockReason: String?,
    val lifecycleStatus: String,
    val expiresAt: String?,
    val daysRemaining: Int?,
    val packageName: String,
    val billingInterval: String,
    val amountDue: Double?,
    val currency: String,
    val bankName: String,
    val accountName: String,
    val accountNumber: String,
)
