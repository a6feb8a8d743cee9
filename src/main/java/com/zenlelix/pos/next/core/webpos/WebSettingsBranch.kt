/*
 * Holds a branch's id, code, name, address and active flag.
 */
package com.zenlelix.pos.next.core.webpos

data class WebSettingsBranch(
    val id: String,
    val code: String,
    val name: String,
    val address: String,
    val active: Boolean
)
