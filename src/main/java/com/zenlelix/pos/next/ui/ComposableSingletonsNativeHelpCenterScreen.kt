/*
 * Each field holds one fixed composable lambda that draws a single Text with a constant label.
 * Because they live in an object, every reference reuses the same lambda instance instead of
 * building a new one on each recomposition. The RowScope ones fit row-scoped content slots, and
 * the others fit slots that take a no-receiver composable.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared composable lambdas (button labels and field labels) used by the help center screen.
object `ComposableSingletons$NativeHelpCenterScreenKt` {
    /**
     * The RowScope receiver only fixes the slot type this can be passed to; the body never uses
     * it.
     */
    internal val `lambda$-1124342182`: @Composable RowScope.() -> Unit = {
        Text("\u2039 \u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32")
    }

    /**
     * With no receiver, this can be passed where a plain composable is expected, not a row-scoped
     * one.
     */
    internal val `lambda$602291899`: @Composable () -> Unit = {
        Text("\u0e2b\u0e31\u0e27\u0e02\u0e49\u0e2d\u0e1b\u0e31\u0e0d\u0e2b\u0e32")
    }

    internal val `lambda$-1175769948`: @Composable () -> Unit = {
        Text("\u0e0a\u0e37\u0e48\u0e2d\u0e1c\u0e39\u0e49\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d")
    }

    internal val `lambda$-1256231899`: @Composable RowScope.() -> Unit = {
        Text("\u0e40\u0e23\u0e34\u0e48\u0e21\u0e41\u0e0a\u0e17\u0e01\u0e31\u0e1a IT Support")
    }

    internal val `lambda$-607588966`: @Composable RowScope.() -> Unit = {
        Text("\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d LINE Support")
    }

    internal val `lambda$146750275`: @Composable RowScope.() -> Unit = {
        Text("\u0e42\u0e17\u0e23 080-000-0000")
    }

    internal val `lambda$-124325061`: @Composable RowScope.() -> Unit = {
        Text("\u0e23\u0e35\u0e40\u0e1f\u0e23\u0e0a")
    }

    internal val `lambda$-1589907392`: @Composable () -> Unit = {
        Text("\u0e1e\u0e34\u0e21\u0e1e\u0e4c\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21\u0e16\u0e36\u0e07 IT Support")
    }

    internal val `lambda$1984086889`: @Composable RowScope.() -> Unit = {
        Text("\u0e2a\u0e48\u0e07")
    }

    /**
     * This is the only label here that sets a size, 12 sp; the others take their size from the
     * surrounding text style.
     */
    internal val `lambda$-1181519264`: @Composable RowScope.() -> Unit = {
        Text("\u0e08\u0e1a\u0e01\u0e32\u0e23\u0e2a\u0e19\u0e17\u0e19\u0e32", fontSize = 12.sp)
    }
}
