/*
 * Holds one fixed row-scoped "back" label in its own color, built once on first use.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$NativeCancelBillPinDialogKt` {
	private val `lambda$1869364310` = composableLambdaInstance(1869364310, false) @Composable { _: RowScope ->
	    Text(
            text = "กลับ",
            color = Color(4285431962L)
        )
	} as Function3<RowScope, Composer, Int, Unit>

	/**
	 * Returns the same stored instance on every call, so compositions never get a fresh lambda.
	 */
	public fun `getLambda$1869364310$app`(): Function3<RowScope, Composer, Int, Unit> {
	    return `lambda$1869364310`
	}
}
