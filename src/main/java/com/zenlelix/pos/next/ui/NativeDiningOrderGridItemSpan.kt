/*
 * Turns a span function that takes an item into the index-based form a lazy grid expects. Each
 * index is resolved through items before span is called.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class NativeDiningOrderGridItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        p1: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(p1, items[index])
}
