/*
 * Holds two composable lambdas as vals on a singleton object, so every caller shares the same
 * instances; each draws one fixed Text label inside a RowScope.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$NativeManualUpdateScreenKt` {
    /**
     * The label is a literal given straight to Text, without a nativeUiText key.
     */
    internal val `lambda$-1318004568`: @Composable RowScope.() -> Unit = {
        Text("\u0e01\u0e25\u0e31\u0e1a\u0e44\u0e1b\u0e40\u0e21\u0e19\u0e39\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e40\u0e15\u0e34\u0e21")
    }

    internal val `lambda$2105700768`: @Composable RowScope.() -> Unit = {
        Text("\u0e40\u0e1b\u0e34\u0e14\u0e15\u0e31\u0e27\u0e15\u0e34\u0e14\u0e15\u0e31\u0e49\u0e07\u0e2d\u0e31\u0e1b\u0e40\u0e14\u0e15\u0e02\u0e2d\u0e07 Android")
    }
}
