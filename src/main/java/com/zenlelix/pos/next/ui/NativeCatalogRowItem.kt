/*
 * Draws one catalog row as a rounded card, with a delete button under it when its id matches the
 * swiped id. The row looks up its item by index and then finds its local product and image. It
 * wires pointer, tap and delete handlers to the screen's shared state holders for ingredients
 * mode, the swiped id, saving, editing, errors and the delete target. Each handler is created
 * inside remember, so recomposition reuses it until its keys change.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenlelix.pos.next.core.webpos.WebCatalogRow
import com.zenlelix.pos.next.core.webpos.WebPosProduct

class NativeCatalogRowItem(
    private val items: List<WebCatalogRow>,
    private val pictures: Map<String, WebPosProduct>,
    private val mediaUrls: MutableState<Map<String, String>>,
    private val editable: Boolean,
    private val ingredients: MutableState<Boolean>,
    private val swipedId: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val editing: MutableState<WebCatalogRow?>,
    private val operationError: MutableState<String?>,
    private val pinError: MutableState<String?>,
    private val deleteTarget: MutableState<WebCatalogRow?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        val localPosProduct = pictures[item.id]
        // A media URL for the id wins over the local product's image. For example, if mediaUrls
        // holds id "7" and the product also has an imageUrl, the media URL is used. With neither,
        // the value is null.
        val imageUrl = mediaUrls.value[item.id] ?: localPosProduct?.imageUrl
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(item.id, remember(item) { NativeCatalogRowPointerHandler(item, ingredients, swipedId) })
                    .clickable(
                        enabled = editable && !saving.value,
                        onClick = remember(item) { NativeCatalogRowEditClick(item, editing, operationError) },
                    ),
                shape = RoundedCornerShape(17.dp),
                color = if (item.active) Color.White else Color(0xFFEEF0F4),
                shadowElevation = 1.dp,
                content = NativeCatalogRowContent(ingredients, imageUrl, localPosProduct, item),
            )
            // The delete action is only offered on the swiped, active row outside ingredients mode.
            if (swipedId.value == item.id && !ingredients.value && item.active) {
                Button(
                    onClick = remember(editable, item) {
                        NativeCatalogRowDeleteClick(editable, item, pinError, deleteTarget, operationError)
                    },
                    modifier = Modifier.align(Alignment.End).padding(top = 4.dp, end = 3.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB8304B)),
                    content = `ComposableSingletons$NativeCatalogManagementScreenKt`.`lambda$633330931`,
                )
            }
        }
    }
}
