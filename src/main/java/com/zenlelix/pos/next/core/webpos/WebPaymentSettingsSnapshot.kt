/*
 * Groups the account and branch lists with canManage and ready flags in one value.
 */
package com.zenlelix.pos.next.core.webpos

data class WebPaymentSettingsSnapshot(
    val accounts: List<WebPaymentSettingsAccount>,
    val branches: List<WebPaymentSettingsBranch>,
    val canManage: Boolean,
    val ready: Boolean,
)
