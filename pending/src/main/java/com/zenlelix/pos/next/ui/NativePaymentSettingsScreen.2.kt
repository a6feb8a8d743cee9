package com.zenlelix.pos.next.ui

import androidx.compose.ui.graphics.Color

// Colour constants used by the payment settings screen.
private val paySettingsInk = Color(0xFF172B4E)
/**
 * Leading FF is the alpha byte, so these colours are fully opaque.
 */
private val paySettingsBlue = Color(0xFF176DED)
private val paySettingsMuted = Color(0xFF71849B)
