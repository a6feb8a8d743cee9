/*
 * Holds one payment account's bank, PromptPay and QR details, tied to a branchId or applying to
 * every branch when flagged.
 */
package com.zenlelix.pos.next.core.webpos

data class WebPaymentSettingsAccount(
    val id: String = "",
    val branchId: String,
    val bankName: String,
    val accountName: String,
    val accountNumber: String,
    val promptPayPhone: String,
    val qrImageUrl: String,
    val qrMode: String,
    /** applies to all POS branches when true */
    val appliesToAllBranches: Boolean,
    val active: Boolean,
)
