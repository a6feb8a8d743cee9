/*
 * Sets the drag total to zero and leaves the visible delete action unchanged.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableFloatState

internal class HorizontalDragResetAction(
    private val drag: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        drag.floatValue = 0f
    }
}
