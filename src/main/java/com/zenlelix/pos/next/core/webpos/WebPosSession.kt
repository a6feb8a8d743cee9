/*
 * Signed-in web POS context: tenant, branch, cashier, device, shift and permissions.
 */
package com.zenlelix.pos.next.core.webpos

data class WebPosSession(
    val id: String,
    val tenantId: String,
    val branchId: String,
    val branchName: String,
    val storeName: String,
    val cashierName: String,
    val employeeId: String,
    val deviceCode: String,
    val shiftId: String?,
    val canOpenShift: Boolean,
    val canSell: Boolean,
    val canManageTables: Boolean = false,
    val canCloseShift: Boolean = false,
    val role: String = "staff",
)
