/*
 * Adapts a span function that takes a row value into the index-based form the lazy grid calls,
 * looking up rows[i]; i must be within rows.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanAt(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val rows: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan { override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, rows[i]) }
