/*
 * Saves edits to a catalog row and then, for non-ingredient rows only, uploads an optional photo.
 * Results go back through the caller's Compose state holders. The photo is tried only after
 * saveCatalogRow returns. A save failure skips the upload and leaves editing and reload untouched.
 * saving is cleared on every exit path.
 */
package com.zenlelix.pos.next.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.webpos.WebCatalogRow
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.uploadCatalogProductPhoto

internal suspend fun saveCatalogRowWithPhoto(
    client: WebPosClient,
    session: WebPosSession,
    item: WebCatalogRow,
    name: String,
    skuUnit: String,
    category: String,
    price: String,
    recommended: Boolean,
    specialPrice: String,
    photo: Uri?,
    context: Context,
    selectedBranchId: MutableState<String>,
    ingredients: MutableState<Boolean>,
    operationError: MutableState<String?>,
    editing: MutableState<WebCatalogRow?>,
    reload: MutableIntState,
    saving: MutableState<Boolean>,
) {
    try {
        client.saveCatalogRow(
            session = session,
            branchId = selectedBranchId.value,
            ingredients = ingredients.value,
            item = item,
            name = name,
            skuUnit = skuUnit,
            category = category,
            priceText = price,
            recommended = recommended,
            specialPriceText = specialPrice,
        )
        // A failed photo upload keeps the saved row and only reports the problem.
        if (!ingredients.value && photo != null) {
            try {
                // The photo is tied to item.id. Only upload errors are caught here, so the edit
                // form still closes and reload still increments after a failed upload.
                client.uploadCatalogProductPhoto(session, context, selectedBranchId.value, item.id, photo)
            } catch (photoError: Exception) {
                // Shows the WebPosApiException code when there is one, otherwise a fixed hint
                // text.
                operationError.value = "แก้ไขสินค้าแล้ว แต่บันทึกรูปไม่สำเร็จ: ${(photoError as? WebPosApiException)?.code ?: "ตรวจสอบรูปและเครือข่าย"}"
            }
        }
        editing.value = null
        // Incrementing the counter, for example from 3 to 4, is what tells observers to refetch.
        reload.intValue = reload.intValue + 1
    } catch (error: Exception) {
        // editing stays set here, so the form remains open with the error shown.
        operationError.value = "บันทึกไม่ได้: ${(error as? WebPosApiException)?.code ?: "โปรดตรวจสอบเครือข่าย"}"
    } finally {
        saving.value = false
    }
}
