package com.zenlelix.pos.next.core.webpos

/** Store-scoped POS settings. */
data class WebStoreSettings(
    val id: String,
    val code: String,
    val displayName: String,
    val logoUrl: String,
    val companyAddress: String,
    val contactPhone: String
)
