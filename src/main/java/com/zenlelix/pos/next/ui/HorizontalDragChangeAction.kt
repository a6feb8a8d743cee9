/*
 * Adds each horizontal drag delta to the shared total and consumes the change once the total
 * passes 6 in either direction; for example, -4 then -3 gives -7.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.math.abs

internal class HorizontalDragChangeAction(
    private val drag: MutableFloatState,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, value: Float) {
        drag.floatValue += value
        if (abs(drag.floatValue) > 6f) change.consume()
    }
}
