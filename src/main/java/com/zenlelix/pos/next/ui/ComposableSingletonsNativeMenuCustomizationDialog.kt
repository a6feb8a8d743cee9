/*
 * Holds four composable lambdas as vals on a singleton object: two labels built by nativeUiText
 * from a key and a literal, and two single-symbol labels.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$NativeMenuCustomizationDialogKt` {
    internal val `lambda$1088487845`: @Composable RowScope.() -> Unit = {
        Text(nativeUiText("menu.add_cart", "\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e25\u0e07\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32"))
    }

    /**
     * This lambda has no RowScope receiver, unlike the other three, so it fits a plain composable
     * slot.
     */
    internal val `lambda$1908020256`: @Composable () -> Unit = {
        Text(nativeUiText("menu.note", "\u0e2b\u0e21\u0e32\u0e22\u0e40\u0e2b\u0e15\u0e38 (\u0e16\u0e49\u0e32\u0e21\u0e35)"))
    }

    /**
     * Given as an escape rather than a typed character, unlike the plus sign below.
     */
    internal val `lambda$-647820423`: @Composable RowScope.() -> Unit = {
        Text("\u2212")
    }

    internal val `lambda$-355130910`: @Composable RowScope.() -> Unit = {
        Text("+")
    }
}
