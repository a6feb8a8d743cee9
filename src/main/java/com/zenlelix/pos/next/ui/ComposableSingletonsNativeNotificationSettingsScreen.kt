/*
 * Holds fixed composable text labels as top-level values with a RowScope receiver, so they can
 * fill row-scoped content slots. Each lambda is created once when the file's values initialize and
 * is then reused on every composition, with no new allocation per recomposition.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val lambda904812795: @Composable RowScope.() -> Unit = {
  Text(text = "\u2039 \u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32")
}

/**
 * With no styling arguments, font, size and colour come from Text defaults and the surrounding
 * theme.
 */
internal val lambdaNeg1823426656: @Composable RowScope.() -> Unit = {
  Text(text = "\u0e17\u0e14\u0e2a\u0e2d\u0e1a\u0e40\u0e2a\u0e35\u0e22\u0e07")
}

internal val lambdaNeg1450699269: @Composable RowScope.() -> Unit = {
  Text(text = "\u0e40\u0e1b\u0e34\u0e14 Android Settings")
}

/**
 * This is the only label here set to FontWeight.Bold.
 */
internal val lambdaNeg570825411: @Composable RowScope.() -> Unit = {
  Text(text = "\u0e2d\u0e19\u0e38\u0e0d\u0e32\u0e15 Android Notification", fontWeight = FontWeight.Bold)
}

internal val lambdaNeg347082830: @Composable RowScope.() -> Unit = {
  Text(text = "\u0e40\u0e1b\u0e34\u0e14\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e41\u0e08\u0e49\u0e07\u0e40\u0e15\u0e37\u0e2d\u0e19\u0e43\u0e19 Android Settings")
}

internal val lambda775280530: @Composable RowScope.() -> Unit = {
  Text(text = "\u0e17\u0e14\u0e2a\u0e2d\u0e1a Android Notification")
}

internal val lambda1101210586: @Composable RowScope.() -> Unit = {
  Text(text = "\u0e40\u0e1b\u0e34\u0e14\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e40\u0e2a\u0e35\u0e22\u0e07 Android")
}
