/*
 * Bundles two flags, a selected branch id and the branch choices for filtering shift history.
 */
package com.zenlelix.pos.next.core.webpos

data class WebShiftHistoryFilters(
    val selfOnly: Boolean,
    val canViewBranchWide: Boolean,
    val selectedBranchId: String,
    val branchOptions: List<WebShiftBranchOption>,
)
