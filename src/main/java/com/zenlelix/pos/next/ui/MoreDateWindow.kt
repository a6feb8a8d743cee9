/*
 * Two calendar dates, start and end, held together with value equality.
 */
package com.zenlelix.pos.next.ui

import java.time.LocalDate

internal data class MoreDateWindow(val start: LocalDate, val end: LocalDate)
