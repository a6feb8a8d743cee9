/*
 * Draws one product card for a lazy grid index, passing the product's quantity from the draft and
 * two click handlers. One handler starts a configure action and the other an edit action, and both
 * actions read and write the same shared dialog state.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.webpos.NativeProductOptionConfig
import com.zenlelix.pos.next.core.webpos.WebDiningBill
import com.zenlelix.pos.next.core.webpos.WebPosProduct

internal class NativeDiningOrderGridItem(
    private val items: List<Any?>,
    private val draft: DiningDraft,
    private val existing: WebDiningBill?,
    private val stale: MutableState<Boolean>,
    private val custom: Boolean,
    private val products: List<WebPosProduct>,
    private val optionConfigs: MutableState<Map<String, NativeProductOptionConfig>>,
    private val optionsLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val optionsError: MutableState<Boolean>,
    private val editingProductId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        p1: LazyGridItemScope,
        index: Int,
    ): Unit {
        // The cast assumes the entry at this index is a DemoMenuItem. Any other type throws
        // ClassCastException.
        val product = items[index] as DemoMenuItem
        // Quantity of this product already in the draft, 0 when absent
        val quantity = draft.items[product.id] ?: 0
        DemoProductCard(
            product,
            quantity,
            {
                // Both flags are reset before the action runs, so any error or option failure
                // shown afterwards comes from this attempt.
                error.value = null
                optionsError.value = false
                ConfigureDiningItemAction(existing, draft, custom, product, stale, error, optionsLoading, optionsError, optionConfigs, editingProductId)()
            },
            {
                // The edit path clears only the error text and leaves optionsError as it was.
                error.value = null
                EditDiningItemAction(existing, draft, custom, products, product, stale, optionConfigs, optionsLoading, error, optionsError, editingProductId)()
            },
        )
    }
}
