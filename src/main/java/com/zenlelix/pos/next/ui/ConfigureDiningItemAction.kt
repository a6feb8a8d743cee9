/*
 * Returns a handler that either opens option editing for one menu item on a dining bill or sets an
 * error message instead.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.NativeProductOptionConfig
import com.zenlelix.pos.next.core.webpos.WebDiningBill

internal fun ConfigureDiningItemAction(
    existing: WebDiningBill?,
    draft: DiningDraft,
    custom: Boolean,
    item: DemoMenuItem,
    stale: MutableState<Boolean>,
    error: MutableState<String?>,
    optionsLoading: MutableState<Boolean>,
    optionsError: MutableState<Boolean>,
    optionConfigs: MutableState<Map<String, NativeProductOptionConfig>>,
    editingProductId: MutableState<String?>,
): () -> Unit = {
    val bill = existing
    when {
        // Checks run in order and the first match wins, so a missing, non-editable, uncertain,
        // stale, busy or custom bill blocks editing before option loading is considered.
        bill == null || !bill.editable || draft.uncertain || stale.value || draft.busy ||
            custom -> error.value = "ยังแก้รายละเอียดบิลนี้ไม่ได้ โปรดตรวจสถานะบิลโต๊ะใน ZenleLix หลัก"
        optionsLoading.value -> error.value = "กำลังโหลดตัวเลือกสินค้า"
        // Editing opens only when loading has finished without error and a config exists for this
        // item's id.
        optionsError.value || optionConfigs.value[item.id] == null ->
            error.value = "โหลดวัตถุดิบและตัวเลือกสินค้าจาก ZenleLix หลักไม่ได้"
        else -> editingProductId.value = item.id
    }
}
