/*
 * Zeroes a captured float on each call and ignores the offset.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.ui.geometry.Offset

import kotlin.jvm.internal.Ref

private class ResetDistance(private val distance: Ref.FloatRef) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        distance.element = 0f
    }
}
