/*
 * Holds one user's assignment to a branch as an immutable value: identity, role, contact details
 * and per-row permission flags.
 */
package com.zenlelix.pos.next.core.webpos

/**
 * Equality compares every field, and deviceId is the only field that may be null.
 */
data class WebPosUserRow(
    val userId: String,
    val branchId: String,
    val branchName: String,
    val branchCode: String,
    val role: String,
    val permissionRole: String,
    val positionTitle: String,
    val employeeCode: String,
    val fullName: String,
    val email: String,
    val active: Boolean,
    val canEdit: Boolean,
    val canDelete: Boolean,
    val protectedOwner: Boolean,
    val canApproveCancelBill: Boolean,
    val scopeMode: String,
    val deviceId: String?,
)
