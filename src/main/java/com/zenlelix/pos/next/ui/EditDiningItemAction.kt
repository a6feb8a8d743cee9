/*
 * Returns a handler that opens option editing for one dining item, with the same checks as
 * ConfigureDiningItemAction plus a check that the product exists.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.NativeProductOptionConfig
import com.zenlelix.pos.next.core.webpos.WebDiningBill
import com.zenlelix.pos.next.core.webpos.WebPosProduct

internal fun EditDiningItemAction(
    existing: WebDiningBill?,
    draft: DiningDraft,
    custom: Boolean,
    products: List<WebPosProduct>,
    item: DemoMenuItem,
    stale: MutableState<Boolean>,
    optionConfigs: MutableState<Map<String, NativeProductOptionConfig>>,
    optionsLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    optionsError: MutableState<Boolean>,
    editingProductId: MutableState<String?>,
): () -> Unit = {
    val bill = existing
    when {
        // A blocked bill is a silent no-op here, so no error message is set.
        bill == null || !bill.editable || draft.uncertain || stale.value || draft.busy ||
            custom -> Unit
        optionsLoading.value -> error.value = "กำลังโหลดตัวเลือกสินค้า"
        // A load failure, a missing product with this id, or a missing option config for it all
        // show the same error.
        optionsError.value || products.none { it.id == item.id } ||
            optionConfigs.value[item.id] == null ->
            error.value = "โหลดตัวเลือกสินค้าจาก ZenleLix หลักไม่ได้"
        else -> editingProductId.value = item.id
    }
}
