/*
 * Immutable row for one shift holding branch details, opener and closer names, times, Satang cash
 * amounts and metrics; the closer fields and expected and actual cash may be null.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang

data class WebShiftHistoryRow(
    val id: String,
    val branchId: String,
    val branchCode: String?,
    val branchName: String?,
    val openedByName: String,
    val closedByName: String?,
    val openedAtMs: Long,
    val closedAtMs: Long?,
    val status: String,
    val openingCash: Satang,
    val expectedCash: Satang?,
    val actualCash: Satang?,
    val metrics: WebShiftMetrics,
)
