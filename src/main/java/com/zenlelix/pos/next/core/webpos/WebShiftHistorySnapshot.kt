package com.zenlelix.pos.next.core.webpos

/**
 * Loaded web shift history snapshot.
 */
data class WebShiftHistorySnapshot(
    val filters: WebShiftHistoryFilters,
    val summary: WebShiftHistorySummary,
    val shifts: List<WebShiftHistoryRow>
)
