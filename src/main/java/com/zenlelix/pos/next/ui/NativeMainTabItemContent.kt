/*
 * Draws one lazy list row by looking up the product at the given index and wrapping its content in
 * a full-width white card with 15 dp rounded corners.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenlelix.pos.next.core.webpos.WebPosProduct

/** Renders the product at a lazy list index inside a white rounded card. */
class NativeMainTabItemContent(
    private val items: List<WebPosProduct>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws for an index outside items, so this list must be the one the lazy list
        // was sized from.
        val product = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(15.dp),
            color = Color.White
        ) {
            NativeMainTabProductContent(product)
        }
    }
}
