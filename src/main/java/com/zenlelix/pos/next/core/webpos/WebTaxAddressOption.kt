/*
 * Immutable address record; data-class equality and hashing use all four string fields.
 */
package com.zenlelix.pos.next.core.webpos

data class WebTaxAddressOption(
    val postalCode: String,
    val subdistrict: String,
    val district: String,
    val province: String
)
