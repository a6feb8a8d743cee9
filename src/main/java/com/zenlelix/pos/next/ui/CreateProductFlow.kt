/*
 * Creates a catalog product from the form's state holders and, if a photo was picked, uploads it
 * under the id the server returns, so the upload can only run after a successful create. Outcomes
 * leave through callbacks: onSuccess with the branch id, onError with a display message, and
 * onSaving(false) on every exit.
 */
package com.zenlelix.pos.next.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebCatalogRecipeDraft
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.uploadCatalogProductPhoto

internal suspend fun createProduct(
    stockValue: Double,
    client: WebPosClient,
    session: WebPosSession,
    selectedRecipes: List<WebCatalogRecipeDraft>,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit,
    onSaving: (Boolean) -> Unit,
    branchId: MutableState<String>,
    name: MutableState<String>,
    category: MutableState<String>,
    storePrice: MutableState<String>,
    deliveryPrice: MutableState<String>,
    specialPrice: MutableState<String>,
    recommended: MutableState<Boolean>,
    useRecipe: MutableState<Boolean>,
    selectedPhoto: MutableState<Uri?>,
    context: Context,
    formError: MutableState<String>,
) {
    try {
        // Any exception here skips both the photo upload and onSuccess and goes straight to the
        // outer catch.
        val createdProductId = client.createCatalogProduct(
            session = session,
            branchId = branchId.value,
            displayName = name.value,
            category = category.value,
            initialStockQty = stockValue,
            storePrice = storePrice.value,
            deliveryPrice = deliveryPrice.value,
            recommended = recommended.value,
            requiresRecipe = useRecipe.value,
            recipeItems = selectedRecipes,
            specialPrice = specialPrice.value,
        )
        // Read once so the null check and the upload use the same Uri.
        val photo = selectedPhoto.value
        if (photo != null) {
            // A failed photo upload is reported, but the product still counts as created.
            try {
                client.uploadCatalogProductPhoto(
                    session = session,
                    context = context,
                    branchId = branchId.value,
                    productId = createdProductId,
                    uri = photo,
                )
            } catch (photoError: Exception) {
                // Photo failures that are not API errors get a fixed hint instead of the exception
                // message.
                val photoMessage = (photoError as? WebPosApiException)?.code ?: "ตรวจสอบรูปและเครือข่าย"
                onError("สินค้าเพิ่มแล้ว แต่รูปยังไม่บันทึก: $photoMessage")
            }
        }
        // Also reached after a failed photo upload, so the caller then sees onError followed by
        // onSuccess.
        onSuccess(branchId.value)
    } catch (error: Exception) {
        // Message order is the API error code, then the exception's message, then network_error; a
        // plain exception with a null message yields network_error.
        val message = (error as? WebPosApiException)?.code ?: error.message ?: "network_error"
        formError.value = "เพิ่มสินค้าไม่สำเร็จ: $message"
        onError(formError.value)
    } finally {
        onSaving(false)
    }
}
