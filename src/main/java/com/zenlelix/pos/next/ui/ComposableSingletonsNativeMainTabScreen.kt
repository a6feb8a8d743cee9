package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas for the previous/next buttons of the main tab screen.
object `ComposableSingletons$NativeMainTabScreenKt` {
    /**
     * The RowScope receiver fits button content slots; each label is one instance reused across
     * recompositions.
     */
    internal val `lambda$-2013929790`: @Composable RowScope.() -> Unit = {
        Text("\u0e01\u0e48\u0e2d\u0e19\u0e2b\u0e19\u0e49\u0e32")
    }

    internal val `lambda$1710297273`: @Composable RowScope.() -> Unit = {
        Text("\u0e16\u0e31\u0e14\u0e44\u0e1b")
    }
}
