/*
 * Immutable tax-line settings; ratePct is a Double, so fractional values are allowed.
 */
package com.zenlelix.pos.next.core.webpos

data class WebTaxLineSettings(
    val id: String,
    val label: String,
    val ratePct: Double,
    val mode: String,
    val active: Boolean
)
