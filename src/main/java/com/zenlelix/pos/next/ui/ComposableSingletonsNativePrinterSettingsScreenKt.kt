/*
 * Holds fixed composable lambdas that render constant labels, sample values, a spinner and a
 * spacer for printer setup. Each is created once and reused. The receiver type decides where each
 * one fits: RowScope ones go into row-based slots such as button bodies, LazyItemScope ones are
 * emitted as lazy list items, and ones without a receiver fill plain slots such as field labels.
 * None takes parameters or holds state, so each draws the same output every time.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object `ComposableSingletons$NativePrinterSettingsScreenKt` {
    /**
     * The text starts with a chevron, which suits a back-style button body.
     */
    internal val `lambda$-1685011351`: @Composable RowScope.() -> Unit = {
        Text("‹ ตั้งค่า")
    }

    internal val `lambda$-2106972117`: @Composable () -> Unit = {
        Text("IP เครื่องพิมพ์")
    }

    /**
     * This sample IP address suits a placeholder hint rather than a stored value.
     */
    internal val `lambda$-797170836`: @Composable () -> Unit = {
        Text("192.168.1.100")
    }

    internal val `lambda$-809542060`: @Composable () -> Unit = {
        Text("Port")
    }

    internal val `lambda$918087968`: @Composable RowScope.() -> Unit = {
        Text("เปิดหน้าจับคู่ Bluetooth")
    }

    /**
     * ExtraBold weight and printerInk make this numbered step stand out as a heading inside the
     * list.
     */
    internal val `lambda$2098505635`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "2. เลือกเครื่องที่พบ",
            color = printerInk,
            fontWeight = FontWeight.ExtraBold,
        )
    }

    internal val `lambda$1953739659`: @Composable () -> Unit = {
        Text("ชื่อเครื่องพิมพ์")
    }

    /**
     * This is one of two fixed paper-width labels, paired with the 80 mm one below.
     */
    internal val `lambda$-197149458`: @Composable () -> Unit = {
        Text("58 mm")
    }

    internal val `lambda$2045414551`: @Composable () -> Unit = {
        Text("80 mm")
    }

    internal val `lambda$1401631458`: @Composable RowScope.() -> Unit = {
        Text("รีเฟรช")
    }

    // Loading indicator shown while printers are being fetched
    internal val `lambda$-923960293`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The Box fills the row width and centers the spinner, with 20 dp padding on every
            // side.
            CircularProgressIndicator(color = printerBlue)
        }
    }

    /**
     * Muted 12 sp text, smaller than the default labels, is emitted as its own list item.
     */
    internal val `lambda$-1100526844`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e21\u0e35\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e1e\u0e34\u0e21\u0e1e\u0e4c\u0e17\u0e35\u0e48\u0e1c\u0e39\u0e01\u0e01\u0e31\u0e1a\u0e2a\u0e32\u0e02\u0e32\u0e19\u0e35\u0e49",
            color = printerMuted,
            fontSize = 12.sp,
        )
    }

    /**
     * The 18 dp vertical gap is a separate list item, so it can split list sections.
     */
    internal val `lambda$-444835326`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(18.dp))
    }
}
