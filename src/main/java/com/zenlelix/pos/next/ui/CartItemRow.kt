/*
 * Draws one cart row in a lazy list, showing a menu item's artwork, name, unit price, line total,
 * a quantity stepper and a delete button. The class holds the item list, the cart and
 * locked-quantity maps keyed by item id, and three callbacks. The list calls invoke with a
 * position. The row only reports taps through the callbacks; the caller owns the cart state and
 * redraws with new maps. The locked quantity decides which controls appear: minus only above the
 * locked amount, and delete only when nothing is locked.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.R

/**
 * Rows look up items by position in items, then read cart and lockedQuantities by that item's id.
 */
internal class CartItemRow(
    private val items: List<DemoMenuItem>,
    private val cart: Map<String, Int>,
    private val lockedQuantities: Map<String, Int>,
    private val onDelete: (DemoMenuItem) -> Unit,
    private val onRemove: (DemoMenuItem) -> Unit,
    private val onAdd: (DemoMenuItem) -> Unit
) {

    @Composable
    @Suppress("FunctionNaming")
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // An item absent from the cart shows quantity 0, and its line total is the unit price
        // times zero.
        val quantity = cart[item.id] ?: 0
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(elevation = 2.dp, shape = RoundedCornerShape(15.dp))
                .clip(RoundedCornerShape(15.dp))
                .background(Color.White)
                .padding(horizontal = 8.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 52dp tile tinted with the item's accent at 14% alpha, behind the artwork.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(item.accent.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center
            ) {
                ProductArtwork(item = item, fontSize = 24.sp, modifier = Modifier.fillMaxSize())
            }
            Spacer(Modifier.width(7.dp))
            // weight(1f) lets the text column take the width left over after the fixed-size tile,
            // stepper and delete box.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.name,
                    color = saleInk,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(text = "฿${item.price.amount()} / ชิ้น", color = saleMuted, fontSize = 10.sp, maxLines = 1)
                // The line total multiplies the unit price by the current quantity before amount()
                // formats it.
                Text(
                    text = "฿${(item.price * quantity).amount()}",
                    color = saleInk,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xFFF2F7FF))
                    .padding(horizontal = 3.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val lockedQuantity = lockedQuantities[item.id] ?: 0
                // The minus button disappears once quantity reaches the locked amount, so locked
                // units cannot be stepped off. For example, quantity 3 with 2 locked shows minus;
                // after one removal, 2 equals 2 and it hides. With nothing locked, it shows from
                // quantity 1 upward.
                if (quantity > lockedQuantity) {
                    CartQuantityButton(
                        text = "−",
                        onClick = { onRemove(item) }
                    )
                }
                Text(
                    text = quantity.toString(),
                    modifier = Modifier.padding(horizontal = 5.dp),
                    color = saleInk,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // Plus is always shown, and this row sets no upper limit on quantity.
                CartQuantityButton(
                    text = "+",
                    onClick = { onAdd(item) }
                )
            }
            Spacer(Modifier.width(5.dp))
            // Deleting is only possible while no quantity of the item is locked.
            val lockedQuantity = lockedQuantities[item.id] ?: 0
            Box(
                modifier = Modifier
                    .size(35.dp)
                    .clip(CircleShape)
                    .clickable(enabled = lockedQuantity == 0) { onDelete(item) },
                contentAlignment = Alignment.Center
            ) {
                if (lockedQuantity == 0) {
                    Image(
                        painter = painterResource(R.drawable.ic_cart_delete_red),
                        contentDescription = "ลบรายการ ${item.name}",
                        modifier = Modifier.size(21.dp)
                    )
                }
            }
        }
    }

}
