package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang

/**
 * Summary totals for a shift history result.
 */
data class WebShiftHistorySummary(
    val shiftCount: Int,
    val orderCount: Int,
    val cancelledOrderCount: Int,
    val salesTotal: Satang,
    val cashTotal: Satang,
    val transferTotal: Satang
)
