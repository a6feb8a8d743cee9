/*
 * Pairs a list of branches with a single canManage flag.
 */
package com.zenlelix.pos.next.core.webpos

data class WebSettingsBranchesSnapshot(
    val branches: List<WebSettingsBranch>,
    val canManage: Boolean
)
