/*
 * Holds one subscription request as immutable values; only packageId, expectedAmount and amount
 * may be null.
 */
package com.zenlelix.pos.next.core.webpos

data class WebSubscriptionRequest(
    val id: String,
    val status: String,
    val packageId: String?,
    val packageName: String,
    val billingInterval: String,
    val expectedAmount: Double?,
    val amount: Double?,
    val kind: String,
    val hasEvidence: Boolean,
    val submittedAt: String,
)
