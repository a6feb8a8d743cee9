/*
 * Draws one catalog row and handles what the user does with it: the filter chips, a horizontal
 * swipe, the edit tap and the stop-sale tap. Each handler class holds the shared MutableState
 * objects it writes, so a tap or swipe only changes state, and the screen that owns that state
 * reacts to it. NativeCatalogRowContent switches its whole layout on the ingredients flag. Product
 * rows show a thumbnail, SKU, price and sales figures. Ingredient rows show stock in units and the
 * last purchase cost. The thumbnail loads its image off the main thread and shows the name's first
 * letter until a bitmap arrives.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.graphics.BitmapFactory
import com.zenlelix.pos.next.core.webpos.WebCatalogRow
import com.zenlelix.pos.next.core.webpos.WebPosProduct
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * These colours are shared by the row text, the status labels and the thumbnail's fallback letter.
 */
internal val catalogBlue = Color(0xFF176DED)
internal val catalogInk = Color(0xFF172B4E)
internal val catalogMuted = Color(0xFF71849B)
internal val catalogRed = Color(0xFFB33A49)

/** Picks a category chip and goes back to the first page. */
internal class NativeCatalogFilterClick(
    private val category: String,
    private val filterCategory: MutableState<String>,
    private val page: MutableIntState,
) : () -> Unit {
    // The page goes back to 1 so the new filter does not open on a page number the shorter list
    // may not have.
    override fun invoke() {
        filterCategory.value = category
        page.intValue = 1
    }
}

@Composable
internal fun NativeCatalogFilterLabel(category: String) {
    Text(category)
}

/**
 * A left swipe on an active product row shows its stop-sale button; a right swipe hides it again.
 * Ingredient rows never show it.
 */
internal class NativeCatalogRowPointerHandler(
    private val item: WebCatalogRow,
    private val ingredients: MutableState<Boolean>,
    private val swipedId: MutableState<String?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The offset is reset at each drag start and cancel, so it only ever sums the drag in
        // progress.
        var offset = 0f
        // The 48dp threshold is turned into pixels for the current screen density, because drag
        // amounts arrive in pixels.
        val threshold = 48.dp.toPx()
        // Only the net distance at drag end counts. For example, -60px followed by +20px nets
        // -40px, which is below a 48px threshold and does nothing. A right swipe clears swipedId
        // only when this row is the one showing its button.
        detectHorizontalDragGestures(
            onDragStart = { offset = 0f },
            onDragEnd = {
                if (offset < -threshold && !ingredients.value && item.active) swipedId.value = item.id
                else if (offset > threshold && swipedId.value == item.id) swipedId.value = null
            },
            onDragCancel = { offset = 0f },
        ) { change, amount ->
            change.consume()
            // The amount is signed, so a left drag adds negative values and a right drag adds
            // positive ones.
            offset += amount
        }
    }
}

/** Opens the editor for the row and clears the last operation error. */
internal class NativeCatalogRowEditClick(
    private val item: WebCatalogRow,
    private val editing: MutableState<WebCatalogRow?>,
    private val operationError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Clearing the error first means the editor never opens showing the message from an
        // earlier operation.
        operationError.value = null
        editing.value = item
    }
}

/** Asks for the approver's PIN to stop selling the row; only an editable catalog may. */
internal class NativeCatalogRowDeleteClick(
    private val editable: Boolean,
    private val item: WebCatalogRow,
    private val pinError: MutableState<String?>,
    private val deleteTarget: MutableState<WebCatalogRow?>,
    private val operationError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A catalog that is not editable only gets an error message, and deleteTarget stays
        // unchanged.
        if (!editable) {
            operationError.value = "บัญชีนี้ไม่มีสิทธิ์หยุดขายสินค้า"
            return
        }
        // The stale PIN error is cleared before the target is set, so the prompt opens without an
        // old message.
        pinError.value = null
        deleteTarget.value = item
    }
}

/** The inside of one row: photo (products only), name and details, then price or stock. */
internal fun NativeCatalogRowContent(
    ingredients: MutableState<Boolean>,
    imageUrl: String?,
    localPosProduct: WebPosProduct?,
    item: WebCatalogRow,
): @Composable () -> Unit = {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Ingredient rows get no thumbnail. The fallback letter and image description use the
        // local POS product's name when one exists.
        if (!ingredients.value) CatalogThumbnail(imageUrl, localPosProduct?.name ?: item.name)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(item.name, color = catalogInk, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped before joining. For example, an empty SKU with category
            // "Drinks" shows just "Drinks" with no leading separator.
            val details = if (ingredients.value) listOf(item.category, catalogUnitLabel(item.baseUnit)) else listOf(item.sku, item.category)
            Text(details.filter { it.isNotBlank() }.joinToString(" · "), color = catalogMuted, fontSize = 11.sp, maxLines = 1)
            if (item.recommended) Text("★ ${nativeUiText("stock.featured", "สินค้าแนะนำ")}", color = catalogBlue, fontSize = 11.sp)
            if (!item.active) Text("หยุดขายแล้ว", color = catalogRed, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            if (ingredients.value) {
                // A null stock is never low and prints "-". With stock 3.0, reorderLevel 5.0 and
                // baseUnit "kg", the row shows "3 กก." in red.
                val low = item.stock != null && item.stock <= item.reorderLevel
                Text("${item.stock?.let(::catalogQuantity) ?: "-"} ${catalogUnitLabel(item.baseUnit)}", color = if (low) catalogRed else catalogInk, fontWeight = FontWeight.Bold)
                Text("ต้นทุนล่าสุด ฿${catalogQuantity(item.lastPurchaseUnitCost)}", color = catalogMuted, fontSize = 11.sp)
            } else {
                // With a special price, that price becomes the bold blue figure and the regular
                // price is shown struck through beneath it.
                val special = item.specialPrice
                if (special != null) {
                    Text("฿${special.bahtText()}", color = catalogBlue, fontWeight = FontWeight.Bold)
                    Text("฿${item.price.bahtText()}", color = catalogMuted, fontSize = 11.sp, textDecoration = TextDecoration.LineThrough)
                } else {
                    Text("฿${item.price.bahtText()}", color = catalogInk, fontWeight = FontWeight.Bold)
                }
                // The stock and 30-day sales lines appear only when those values are not null.
                item.stock?.let { Text("คงเหลือ ${catalogQuantity(it)}", color = catalogMuted, fontSize = 11.sp) }
                item.sold30d?.let { Text("ขาย 30 วัน $it", color = catalogMuted, fontSize = 11.sp) }
            }
        }
    }
}

/** 2.0 shows as "2", 2.5 as "2.5". */
internal fun catalogQuantity(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else "%.2f".format(value).trimEnd('0').trimEnd('.')

/** The ingredient units with their Thai labels, as the restock sheet's chips show them. */
internal val catalogUnits = listOf("gram" to "กรัม", "kg" to "กก.", "piece" to "ชิ้น", "bag" to "ถุง")

/** A unit key's label; a unit outside [catalogUnits] shows as it is. */
internal fun catalogUnitLabel(unit: String): String = catalogUnits.toMap()[unit] ?: unit

/**
 * This composable is private to this file and is called only from product rows.
 */
@Composable
private fun CatalogThumbnail(url: String?, name: String) {
    // Failed or missing images leave the first letter of the name in place of the photo.
    val bitmap by produceState<ImageBitmap?>(null, url) {
        // produceState is keyed on url, so a new URL restarts the load. A null URL leaves the
        // bitmap null, and the letter stays.
        value = url?.let { source ->
            withContext(Dispatchers.IO) {
                // runCatching turns a bad URL, a timeout after 8000 ms or a read error into null.
                // decodeStream also returns null for data it cannot decode.
                runCatching {
                    URL(source).openConnection().apply { connectTimeout = 8000; readTimeout = 8000 }
                        .getInputStream().use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
                }.getOrNull()
            }
        }
    }
    // The tile is 52dp with 12dp corners. The image is clipped to the same shape and cropped to
    // fill it.
    Surface(Modifier.size(52.dp), shape = RoundedCornerShape(12.dp), color = Color(0xFFE7F0FF)) {
        Box(contentAlignment = Alignment.Center) {
            val image = bitmap
            if (image != null) {
                Image(image, contentDescription = name, modifier = Modifier.size(52.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
            } else {
                // take(1) on an empty name gives an empty string, so the tile is then blank.
                Text(name.take(1), color = catalogBlue, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
