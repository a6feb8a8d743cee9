/*
 * Keeps two fixed composable text pieces as top-level values, each created once and shared across
 * compositions.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal val lambda124993967: @Composable RowScope.() -> Unit = {
  Text(text = "\u0e23\u0e31\u0e1a\u0e17\u0e23\u0e32\u0e1a", fontWeight = FontWeight.Bold)
}

/**
 * This lambda has no RowScope receiver, so it fits any plain composable slot. Its explicit Color
 * overrides any content colour the enclosing component supplies.
 */
internal val lambda1183984323: @Composable () -> Unit = {
  Text(
    text = "\u0e1f\u0e35\u0e40\u0e08\u0e2d\u0e23\u0e4c\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e40\u0e1b\u0e34\u0e14\u0e43\u0e19\u0e41\u0e1e\u0e47\u0e01\u0e40\u0e01\u0e08",
    color = Color(0xFF172B4E),
    fontWeight = FontWeight.ExtraBold
  )
}
