/*
 * Pairs a day's bill count with its summed sales in Satang.
 */
package com.zenlelix.pos.next.core.offline

import com.zenlelix.pos.next.core.pos.Satang

data class DemoDailyTotal(
    val billCount: Int,
    val sales: Satang,
)
