/*
 * Groups an enabled flag, a calculation base string and per-line tax settings.
 */
package com.zenlelix.pos.next.core.webpos

data class WebTaxSettings(
    val enabled: Boolean,
    val calculationBase: String,
    val lines: List<WebTaxLineSettings>,
)
