/*
 * Handles a product tap as a zero-argument function. Without a live session it adds the product
 * straight to the cart through add, handing over the cart, held-bill store and related state. With
 * a session it never adds to the cart here. Instead it reports that options are loading, opens the
 * option editor by setting editingProductId, or shows a retry notice. Loading is tested first, so
 * a tap during loading never opens the editor even when a config already exists.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zenlelix.pos.next.core.webpos.NativeHeldBillStore
import com.zenlelix.pos.next.core.webpos.NativeMenuSelection
import com.zenlelix.pos.next.core.webpos.NativeProductOptionConfig
import com.zenlelix.pos.next.core.webpos.WebPosProduct
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlinx.coroutines.CoroutineScope

internal class ProductTapHandler(
    private val liveSession: WebPosSession?,
    private val product: DemoMenuItem,
    private val liveProducts: List<WebPosProduct>?,
    private val cart: SnapshotStateMap<String, Int>,
    private val scope: CoroutineScope,
    private val configuredSelections: SnapshotStateMap<String, NativeMenuSelection>,
    private val activeHeldId: MutableState<String?>,
    private val heldIoBusy: MutableState<Boolean>,
    private val discount: MutableState<PosDiscount>,
    private val holdStore: NativeHeldBillStore,
    private val notice: MutableState<String?>,
    private val heldDrafts: MutableState<List<NativeHeldBillStore.Draft>>,
    private val configuredPrices: SnapshotStateMap<String, Long>,
    private val optionConfigs: MutableState<Map<String, NativeProductOptionConfig>>,
    private val optionsLoading: MutableState<Boolean>,
    private val optionLoadError: MutableState<Boolean>,
    private val editingProductId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Without a live session the product goes straight into the cart
        if (liveSession == null) {
            add(cart, null, scope, configuredSelections, activeHeldId, heldIoBusy, discount, holdStore, notice, heldDrafts, configuredPrices, product.id)
            return
        }
        val configuredProduct = optionConfigs.value[product.id]
        // liveProducts may be null, and then loadedProduct is null and the tap falls through to
        // the retry notice.
        val loadedProduct = liveProducts?.firstOrNull { it.id == product.id }
        when {
            optionsLoading.value -> notice.value = "กำลังโหลดตัวเลือกสินค้า"
            // Both lookups must succeed. A config without a matching loaded product, or the
            // reverse, is treated like a load failure.
            !optionLoadError.value && configuredProduct != null && loadedProduct != null ->
                editingProductId.value = product.id
            else -> notice.value =
                "ตรวจสอบตัวเลือกสินค้าจาก Tallybase หลักไม่ได้ กรุณาลองอีกครั้ง"
        }
    }
}
