/*
 * Holds fixed composable lambdas that draw short text labels, those taking RowScope fitting row
 * content slots; none reads any state, so each lambda is built once in this object and reused on
 * every composition.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Composable singletons for NativeDiningOrderScreenKt
internal object `ComposableSingletons$NativeDiningOrderScreenKt` {
    /**
     * Fixed Thai text at 12sp; the RowScope parameter is not used.
     */
    internal val `lambda$-1356227107` = @Composable { RowScope: RowScope ->
        Text(
            text = "ตรวจและส่งครัวอีกครั้ง",
            fontSize = 12.sp
        )
    }

    internal val `lambda$-1897805973` = @Composable {
        Text(
            text = "ค้นหาสินค้า หรือสแกนบาร์โค้ด",
            fontSize = 13.sp
        )
    }

    /**
     * A single glyph at 28sp, far larger than the labels, tinted with dineBlue.
     */
    internal val `lambda$-1041155830` = @Composable {
        Text(
            text = "⌕",
            color = dineBlue,
            fontSize = 28.sp
        )
    }

    /**
     * Label text comes from nativeUiText, passed a key and a Thai default.
     */
    internal val `lambda$1902628384` = @Composable { RowScope: RowScope ->
        Text(text = nativeUiText("menu.open_cart", "เปิดตะกร้า"))
    }

    internal val `lambda$-1146828239` = @Composable { RowScope: RowScope ->
        Text(
            text = nativeUiText("menu.keep_shopping", "เลือกสินค้าต่อ"),
            color = dineBlue
        )
    }

    /**
     * Bold dineInk label that takes no RowScope, unlike the row labels above.
     */
    internal val `lambda$64817548` = @Composable {
        Text(
            text = nativeUiText("menu.cart_added", "เพิ่มในตะกร้าแล้ว"),
            color = dineInk,
            fontWeight = FontWeight.Bold
        )
    }

}
