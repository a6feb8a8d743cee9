/*
 * Carries a denial's code, title, message and kind, plus an optional expiry string.
 */
package com.zenlelix.pos.next.core.webpos

data class WebEntryAccessDenial(
    val code: String,
    val title: String,
    val message: String,
    val expiresAt: String?,
    val kind: String,
)
