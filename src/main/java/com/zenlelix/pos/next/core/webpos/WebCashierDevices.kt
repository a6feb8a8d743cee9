package com.zenlelix.pos.next.core.webpos

/**
 * Entry defaults to allowed with no denial, so callers omitting both grant entry.
 */
data class WebCashierDevices(
    val branchId: String,
    val branchName: String,
    val employeeName: String,
    val canOverrideInUse: Boolean,
    val devices: List<WebCashierDevice>,
    /** Whether entry is allowed; entryDenial may carry the denial details. */
    val entryAllowed: Boolean = true,
    val entryDenial: WebEntryAccessDenial? = null,
)
