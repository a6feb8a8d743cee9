/*
 * Defines four composable lambdas with a RowScope receiver, each emitting one Text with a fixed
 * Unicode-escaped string, for use wherever a RowScope content slot is expected.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * As a top-level val, this lambda is one shared instance rather than recreated per call.
 */
internal val closeButtonLambda: @Composable() (RowScope.() -> Unit) = {
    Text("\u0e1b\u0e34\u0e14")
}

internal val retryButtonLambda: @Composable() (RowScope.() -> Unit) = {
    Text("\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48")
}

/**
 * Only this label sets a bold weight; the others use default Text styling.
 */
internal val printQrButtonLambda: @Composable() (RowScope.() -> Unit) = {
    Text(
        "\u0e1e\u0e34\u0e21\u0e1e\u0e4c QR \u0e2a\u0e31\u0e48\u0e07\u0e2d\u0e32\u0e2b\u0e32\u0e23\u0e42\u0e15\u0e4a\u0e30",
        fontWeight = FontWeight.Bold
    )
}

internal val chooseOtherTableLambda: @Composable() (RowScope.() -> Unit) = {
    Text("\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e42\u0e15\u0e4a\u0e30\u0e2d\u0e37\u0e48\u0e19")
}
