package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang

/**
 * Order counts and sales, cash and transfer totals for a shift.
 */
data class WebShiftMetrics(
    val orderCount: Int,
    val cancelledOrderCount: Int,
    val salesTotal: Satang,
    val cashTotal: Satang,
    val transferTotal: Satang
)
