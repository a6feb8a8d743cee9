/*
 * Describes one offered package, with optional monthly and yearly prices and optional branch,
 * device and user limits.
 */
package com.zenlelix.pos.next.core.webpos

data class WebSubscriptionPackage(
    val id: String,
    val code: String,
    val name: String,
    val monthlyPrice: Double?,
    val yearlyPrice: Double?,
    val contactSales: Boolean,
    val maxBranches: Int?,
    val maxDevices: Int?,
    val maxUsers: Int?,
)
