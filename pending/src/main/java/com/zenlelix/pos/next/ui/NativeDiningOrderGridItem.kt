package com.zenlelix.pos.next.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.webpos.WebDiningBill

private class NativeDiningOrderGridItem(
    private val items: List<Any?>,
    private val draft: DiningDraft,
    private val existing: WebDiningBill?,
    private val stale: MutableState<Boolean>,
    private val custom: Boolean,
    private val products: List<DemoMenuItem>,
    private val optionConfigs: MutableState<Map<Int, WebPosOptionConfig>?>,
    private val optionsLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val optionsError: MutableState<String?>,
    private val editingProductId: MutableState<Int?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyGridItemScope,
        index: Int,
    ): Unit {
        // Cast throws if items holds anything but DemoMenuItem, so this grid must be given only
        // products.
        val product = items[index] as DemoMenuItem
        // Quantity of this product already in the draft, 0 when absent
        val quantity = draft.items[product.id] ?: 0
        DemoProductCard(
            product,
            quantity,
            {
                // Opening the editor from this action clears both the general and the options
                // error first.
                error.value = null
                optionsError.value = null
                editingProductId.value = product.id
            },
            {
                // This action clears only the general error and leaves optionsError untouched.
                error.value = null
                editingProductId.value = product.id
            },
        )
    }
}
