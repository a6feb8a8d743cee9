/*
 * Holds one fixed row-scoped "back" label in its own color, built once on first use.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object `ComposableSingletons$NativeCancelBillPinDialogKt` {
	private val `lambda$1869364310`: @Composable RowScope.() -> Unit = {
	    Text(
            text = "กลับ",
            color = Color(4285431962L)
        )
	}

	/**
	 * Returns the same stored instance on every call, so compositions never get a fresh lambda.
	 */
	public fun `getLambda$1869364310$app`(): @Composable RowScope.() -> Unit {
	    return `lambda$1869364310`
	}
}
