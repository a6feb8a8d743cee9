/*
 * Carries one package's price, billing interval and issuer, along with its pending-review state.
 */
package com.zenlelix.pos.next.core.webpos

/**
 * Only token and pendingReviewStatus may be null; every other field must be supplied.
 */
data class WebPreEntryCheckout(
    val token: String?,
    val packageId: String,
    val packageName: String,
    val amount: Double,
    val currency: String,
    val billingInterval: String,
    val issuer: WebSubscriptionIssuer,
    val pendingReviewStatus: String?,
    val pendingReviewHasEvidence: Boolean,
    val canAttachEvidence: Boolean,
)
