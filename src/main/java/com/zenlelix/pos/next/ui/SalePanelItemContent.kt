/*
 * Draws one product row of a lazy list, reads its quantity from the cart by product id, and sends
 * add and remove clicks for that product.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SalePanelItemContent(
    private val items: List<PreviewProduct>,
    private val cart: Map<String, Int>,
    private val onAdd: (PreviewProduct) -> Unit,
    private val onRemove: (PreviewProduct) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val product = items[index]
        // A product that is not in the cart shows a quantity of 0.
        val quantity = cart[product.id] ?: 0
        // Both click lambdas are remembered per callback and product, so a row keeps the same
        // lambdas across recompositions until one of these changes.
        val onAddClick =
            remember(
                onAdd,
                product
            ) {
                {
                    onAdd(product)
                }
            }
        val onRemoveClick =
            remember(
                onRemove,
                product
            ) {
                {
                    onRemove(product)
                }
            }
        ProductRow(
            product = product,
            quantity = quantity,
            onAdd = onAddClick,
            onRemove = onRemoveClick,
        )
    }
}
