/*
 * Turns a per-item span function into the index-based form a lazy grid expects. It does this by
 * fetching the item at each index.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class MobilePosSaleGridSpan(
    private val span: Function2<LazyGridItemSpanScope, DemoMenuItem, GridItemSpan>,
    private val items: List<DemoMenuItem>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
/**
 * The span scope is passed through unchanged, so the wrapped function can still read values such
 * as the line span.
 */
override operator fun invoke(spanScope: LazyGridItemSpanScope, idx: Int): GridItemSpan {
            return span(spanScope, items[idx])
        }
}
