package com.zenlelix.pos.next.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenlelix.pos.next.core.webpos.WebSubscriptionReceipt

/**
 * Shows the receipt card on a white surface with 14dp corners; callable only inside a lazy list
 * item.
 */
@Composable
private fun LazyItemScope.ReceiptItem(receipt: WebSubscriptionReceipt) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
    ) {
        ReceiptCardContent(receipt)
    }
}
