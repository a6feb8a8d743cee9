/*
 * Keeps fixed dining-table screen UI as composable lambda values in a singleton, so each is built
 * once and reused by every caller. One draws a centred icon. The rest are parameterless Thai
 * labels for retry, checking table status, cancelling a bill with a PIN, and going back, typed as
 * RowScope extensions for Row-scoped content slots.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zenlelix.pos.next.R

internal object `ComposableSingletons$NativeDiningTableScreenKt` {
    // Select-mode icon centred in a box
    val `lambda$_927953845`: @Composable () -> Unit = {
        Box(
            contentAlignment = Alignment.Center
        ) {
            // The 24 dp size fixes the icon's footprint whatever the drawable's own size, and the
            // Thai content description is what accessibility services read.
            Image(
                painter = painterResource(R.drawable.ic_nav_select_mode),
                contentDescription = "เลือกโหมด",
                modifier = Modifier.size(24.dp),
            )
        }
    }
    val `lambda$694232258`: @Composable RowScope.() -> Unit = {
        Text(
            text = "ลองใหม่"
        )
    }
    val `lambda$1108882292`: @Composable RowScope.() -> Unit = {
        Text(
            text = "ตรวจสอบสถานะโต๊ะ"
        )
    }
    /**
     * The label is fixed text, so one shared instance serves every use.
     */
    val `lambda$_562306293`: @Composable RowScope.() -> Unit = {
        Text(
            text = "ยกเลิกบิลด้วย PIN"
        )
    }
    val `lambda$2146361984`: @Composable RowScope.() -> Unit = {
        Text(
            text = "กลับ"
        )
    }
}
