package com.zenlelix.pos.next.ui

import androidx.compose.ui.graphics.Color
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

// Shared colour constants and the money formatter used by the native subscription billing screen.
private val billingBlue = Color(0xFF176DED)
private val billingInk = Color(0xFF172B4E)
private val billingMuted = Color(0xFF71849B)

/**
 * Locale.US keeps comma grouping and dot decimals on any device: 1234.5 becomes "1,234.50".
 */
private val billingMoney = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US))
