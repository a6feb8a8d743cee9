/*
 * Holds an immutable snapshot of a subscription's billing state: amounts, payment flags and any
 * open request, compared field by field.
 */
package com.zenlelix.pos.next.core.webpos

/**
 * Only dueAt, packageName and the two open-request fields may be null.
 */
data class WebSubscriptionDue(
    val status: String,
    val payableNow: Boolean,
    val selfServicePaymentAllowed: Boolean,
    val supportRequired: Boolean,
    val dueAt: String?,
    val amountDue: Double,
    val amountPaid: Double,
    val outstanding: Double,
    val currency: String,
    val billingInterval: String,
    val packageName: String?,
    val openRequestStatus: String?,
    val openRequestId: String?,
    val accessLocked: Boolean
)
