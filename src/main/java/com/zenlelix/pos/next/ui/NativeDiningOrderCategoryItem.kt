/*
 * Renders one category chip for each lazy-list index from a list of names. Clicking a chip writes
 * its name into the shared category state, and that same state decides which chip is drawn
 * highlighted.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class NativeDiningOrderCategoryItem(
    private val items: List<String>,
    private val category: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        p1: LazyItemScope,
        index: Int,
    ): Unit {
        // The index must fall within items. An index out of range throws.
        val name = items[index]
        Surface(
            modifier = Modifier.clickable { category.value = name },
            shape = RoundedCornerShape(50),
            // The selected category chip is highlighted
            color = if (category.value == name) dineBlue else Color(0xFFEDF3FB),
        ) {
            Text(name)
        }
    }
}
