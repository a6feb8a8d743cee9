/*
 * Handles a product tap as a zero-argument function. With no live session, or while options are
 * still loading, it only sets a notice. It opens the option editor by setting editingProductId
 * when loading has not failed and a config exists for the product id. In any other case it asks
 * the user to retry.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.NativeProductOptionConfig
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal class ProductTapFallbackHandler(
    private val liveSession: WebPosSession?,
    private val product: DemoMenuItem,
    private val notice: MutableState<String?>,
    private val optionsLoading: MutableState<Boolean>,
    private val optionLoadError: MutableState<Boolean>,
    private val optionConfigs: MutableState<Map<String, NativeProductOptionConfig>>,
    private val editingProductId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        when {
            liveSession == null ->
                notice.value = "รายละเอียดสินค้าใช้งานได้เมื่อเข้าสู่ระบบร้านค้า"
            optionsLoading.value ->
                notice.value = "กำลังโหลดตัวเลือกสินค้า"
            // A config entry alone is not enough: a failed load also blocks the editor, even if
            // stale configs remain in the map.
            !optionLoadError.value && optionConfigs.value[product.id] != null ->
                editingProductId.value = product.id
            else ->
                notice.value = "ตรวจสอบข้อมูลวัตถุดิบจาก Tallybase หลักไม่ได้ กรุณาลองใหม่"
        }
    }
}
