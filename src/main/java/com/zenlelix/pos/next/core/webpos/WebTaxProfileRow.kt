/*
 * Holds one tax profile's identity, address parts and invoice usage as plain, immutable values.
 */
package com.zenlelix.pos.next.core.webpos

/**
 * Every field is required except lastIssuedAt, which may be null and is held as a string.
 */
data class WebTaxProfileRow(
    val id: String,
    val displayName: String,
    val taxId: String,
    val entityType: String,
    val addressLine: String,
    val subdistrict: String,
    val district: String,
    val province: String,
    val postalCode: String,
    val invoiceCount: Int,
    val lastIssuedAt: String?,
)
