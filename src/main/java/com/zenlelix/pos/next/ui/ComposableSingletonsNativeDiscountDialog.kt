/*
 * Keeps discount-dialog UI fragments as single shared composable lambdas: a bold Thai title
 * meaning discount, plus confirm-discount, clear-discount and back labels typed for Row-scoped
 * content slots.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal object `ComposableSingletons$NativeDiscountDialogKt` {
    /**
     * The colour is a fixed packed ARGB Long set here rather than taken from the theme, so the
     * title keeps it whatever the surrounding content colour.
     */
    val `lambda$2036379098`: @Composable () -> Unit = {
        Text(
            text = "ส่วนลด",
            color = Color(4279708496),
            fontWeight = FontWeight.ExtraBold
        )
    }
    val `lambda$1307129798`: @Composable RowScope.() -> Unit = {
        Text(
            text = "ยืนยันส่วนลด"
        )
    }
    val `lambda$_53595947`: @Composable RowScope.() -> Unit = {
        Text(
            text = "ล้างส่วนลด"
        )
    }
    val `lambda$1253339660`: @Composable RowScope.() -> Unit = {
        Text(
            text = "กลับ"
        )
    }
}
