/*
 * Describes a branch by id and name; active defaults to true.
 */
package com.zenlelix.pos.next.core.webpos

data class WebPaymentSettingsBranch(
    val id: String,
    val name: String,
    val code: String = "",
    val active: Boolean = true,
)
