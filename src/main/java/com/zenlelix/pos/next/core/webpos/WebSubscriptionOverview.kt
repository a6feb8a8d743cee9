/*
 * Holds one store's subscription snapshot, together with the available packages, requests, any
 * amount due, the issuer and past receipts as nested value objects.
 */
package com.zenlelix.pos.next.core.webpos

/**
 * As a data class, equality and copy() use every field; expiresAt, daysRemaining, amountPerCycle,
 * packageId, packageCode and due may be null.
 */
data class WebSubscriptionOverview(
    val storeCode: String,
    val storeName: String,
    val packageId: String?,
    val packageCode: String?,
    val packageName: String,
    val contractStatus: String,
    val billingInterval: String,
    val expiresAt: String?,
    val daysRemaining: Int?,
    val amountPerCycle: Double?,
    val currency: String,
    val internalDemo: Boolean,
    val packages: List<WebSubscriptionPackage>,
    val requests: List<WebSubscriptionRequest>,
    val due: WebSubscriptionDue?,
    val issuer: WebSubscriptionIssuer,
    val receipts: List<WebSubscriptionReceipt>,
    val itConnected: Boolean,
)
