/*
 * Plain value holding a branch's id, name and code; equality compares all three.
 */
package com.zenlelix.pos.next.core.webpos

data class WebBranch(
    val id: String,
    val name: String,
    val code: String,
)
