/*
 * Holds a sales date range as a start and end date.
 */
package com.zenlelix.pos.next.ui

import java.time.LocalDate

data class NativeSalesWindow(
    val start: LocalDate,
    val end: LocalDate
)
