package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.webpos.NativeHeldBillStore
import com.zenlelix.pos.next.core.webpos.WebPosSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Persist a held bill's cart snapshot + new discount on IO. On success the
// discount is applied and the dialog closed; on failure a notice is shown and
// the cart + hold stay as they were. The busy flag is cleared either way.
internal suspend fun saveHeldBill(
    next: PosDiscount,
    holdStore: NativeHeldBillStore,
    session: WebPosSession,
    heldId: String,
    cartSnapshot: Map<String, Int>,
    discount: MutableState<PosDiscount>,
    showDiscount: MutableState<Boolean>,
    notice: MutableState<String?>,
    heldIoBusy: MutableState<Boolean>,
) {
    // runCatching sits inside the IO block, so a store failure comes back as a Result instead of
    // being thrown into the caller.
    val result =
        withContext(Dispatchers.IO) {
            runCatching {
                holdStore.update(
                    session,
                    heldId,
                    cartSnapshot,
                    next.kind,
                    next.input,
                )
            }
        }
    result
        .onSuccess {
            // The discount and dialog change only after the store accepts the update, so the
            // screen never shows a discount the hold lacks.
            discount.value = next
            showDiscount.value = false
        }.onFailure {
            notice.value = "เก็บส่วนลดของบิลพักไม่ได้ กรุณาลองอีกครั้ง"
        }
    heldIoBusy.value = false
}
