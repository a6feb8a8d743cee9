/*
 * Tenant, branch, employee and device identity with an expiry time in milliseconds.
 */
package com.zenlelix.pos.next.core.offline

data class VerifiedSaleSession(
    val tenantId: String,
    val branchId: String,
    val employeeId: String,
    val deviceId: String,
    val expiresAtMs: Long
)
