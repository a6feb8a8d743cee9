/*
 * Records a restock of the selected ingredient from form state plus the already parsed quantity
 * and bag weight. It then reports the branch id on success or an error message on failure,
 * clearing the saving flag either way.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal suspend fun restockIngredient(
    client: WebPosClient,
    session: WebPosSession,
    qty: Double,
    weight: Double?,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit,
    onSaving: (Boolean) -> Unit,
    branchId: MutableState<String>,
    selectedIngredientId: MutableState<String>,
    ingredientName: MutableState<String>,
    purchaseUnit: MutableState<String>,
    totalCost: MutableState<String>,
    reason: MutableState<String>,
    formError: MutableState<String>,
) {
    try {
        client.restockCatalogIngredient(
            session = session,
            branchId = branchId.value,
            ingredientId = selectedIngredientId.value,
            displayName = ingredientName.value,
            amount = qty,
            unit = purchaseUnit.value,
            // Bag weight only applies when buying by the bag.
            bagWeightKg = if (purchaseUnit.value == "bag") weight else null,
            totalCostThb = totalCost.value,
            note = reason.value,
        )
        // Only reached if the restock call returns without throwing.
        onSuccess(branchId.value)
    } catch (error: Exception) {
        // Same order as product creation: API code, then exception message, then network_error.
        val message = (error as? WebPosApiException)?.code ?: error.message ?: "network_error"
        // Stored in formError first so the form and onError show the same text.
        formError.value = "บันทึกวัตถุดิบไม่สำเร็จ: $message"
        onError(formError.value)
    } finally {
        onSaving(false)
    }
}
