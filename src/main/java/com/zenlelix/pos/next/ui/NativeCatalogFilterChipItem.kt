/*
 * Renders the filter chip for one category index; the chip is selected when the shared filter
 * state equals that category string.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class NativeCatalogFilterChipItem(
    private val items: List<String>,
    private val filterCategory: MutableState<String>,
    private val page: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list access throws.
        val category = items[index]
        val selected = filterCategory.value == category
        FilterChip(
            selected = selected,
            onClick = remember(category) { NativeCatalogFilterClick(category, filterCategory, page) },
            label = { NativeCatalogFilterLabel(category) },
        )
    }
}
