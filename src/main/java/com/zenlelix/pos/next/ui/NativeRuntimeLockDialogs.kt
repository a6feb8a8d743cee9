/*
 * Shows two blocking lock dialogs for the POS screens, each localized by a language code read from
 * NativeUiLanguage, with "lo" and "en" branches and a fallback for every other value. The
 * subscription dialog decides for itself whether to appear from a WebSubscriptionRuntime. Its pay
 * button hands control to the caller's onBilling callback. The device dialog has no condition and
 * no button, so the caller alone decides when it is composed. The user cannot dismiss either
 * dialog; each leaves only when it is no longer composed or, for the subscription one, when a
 * newer runtime value fails its guard.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebSubscriptionRuntime
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Shared formatter for the reference amount with two fixed decimals and comma grouping. It uses US
 * symbols so the separators stay the same whatever the device locale, e.g. 1234.5 formats as
 * "1,234.50".
 */
private val runtimeMoney = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US))

/**
 * Emits the lock dialog while the runtime is locked and not exempt. onBilling runs on each tap of
 * the pay button, and nothing here closes the dialog afterwards, so it stays up until a later
 * runtime value fails the guard.
 */
@Composable
fun NativeSubscriptionLockDialog(runtime: WebSubscriptionRuntime?, onBilling: () -> Unit) {
    // A null runtime, an unlocked one, or any exempt one renders nothing; exempt wins even when
    // locked is true.
    if (runtime == null || !runtime.locked || runtime.exempt) return
    // The language code is read once per composition and picks the branch in every when below; any
    // code other than "lo" or "en" takes the else branch.
    val lang = NativeUiLanguage.state(LocalContext.current).value
    val title = when(lang) { "lo" -> "\u0ec1\u0e9e\u0eb1\u0e81\u0ec0\u0e81\u0e94\u0edd\u0ebb\u0e94\u0ead\u0eb2\u0e8d\u0eb8 / \u0ea5\u0eb0\u0e9a\u0ebb\u0e9a\u0e96\u0eb7\u0e81\u0ea5\u0eb0\u0e87\u0eb1\u0e9a"; "en" -> "Package expired / system suspended"; else -> "\u0e41\u0e1e\u0e47\u0e01\u0e40\u0e01\u0e08\u0e2b\u0e21\u0e14\u0e2d\u0e32\u0e22\u0e38 / \u0e23\u0e30\u0e1a\u0e1a\u0e16\u0e39\u0e01\u0e23\u0e30\u0e07\u0e31\u0e1a" }
    // Every language branch interpolates runtime.packageName directly into the sentence, so the
    // package shown is whatever the runtime carries.
    val body = when(lang) {
        "lo" -> "\u0ec1\u0e9e\u0eb1\u0e81\u0ec0\u0e81\u0e94 ${runtime.packageName} \u0e9a\u0ecd\u0ec8\u0eaa\u0eb2\u0ea1\u0eb2\u0e94\u0ec3\u0e8a\u0ec9\u0e87\u0eb2\u0e99 POS \u0ec4\u0e94\u0ec9\u0ec3\u0e99\u0e82\u0eb0\u0e99\u0eb0\u0e99\u0eb5\u0ec9. \u0e81\u0eb0\u0ea5\u0eb8\u0e99\u0eb2\u0e95\u0ecd\u0ec8\u0ead\u0eb2\u0e8d\u0eb8 \u0eab\u0ebc\u0eb7 \u0e8a\u0eb3\u0ea5\u0eb0\u0ec1\u0e9e\u0eb1\u0e81\u0ec0\u0e81\u0e94; \u0ea5\u0eb0\u0e9a\u0ebb\u0e9a\u0e88\u0eb0\u0e9b\u0ebb\u0e94\u0ea5\u0eb1\u0ead\u0e81\u0ead\u0eb1\u0e94\u0e95\u0eb0\u0ec2\u0e99\u0ea1\u0eb1\u0e94\u0eab\u0ebc\u0eb1\u0e87 ZenleLix / IT \u0ea2\u0eb7\u0e99\u0ea2\u0eb1\u0e99."
        "en" -> "Package ${runtime.packageName} cannot use POS operations right now. Renew or pay the package; the app will unlock automatically after ZenleLix / IT confirms the status."
        else -> "\u0e41\u0e1e\u0e47\u0e01\u0e40\u0e01\u0e08 ${runtime.packageName} \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e23\u0e30\u0e1a\u0e1a POS \u0e15\u0e48\u0e2d\u0e44\u0e14\u0e49\u0e43\u0e19\u0e02\u0e13\u0e30\u0e19\u0e35\u0e49 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e0a\u0e33\u0e23\u0e30\u0e2b\u0e23\u0e37\u0e2d\u0e15\u0e48\u0e2d\u0e2d\u0e32\u0e22\u0e38\u0e41\u0e1e\u0e47\u0e01\u0e40\u0e01\u0e08 \u0e23\u0e30\u0e1a\u0e1a\u0e08\u0e30\u0e1b\u0e25\u0e14\u0e25\u0e47\u0e2d\u0e01\u0e2d\u0e31\u0e15\u0e42\u0e19\u0e21\u0e31\u0e15\u0e34\u0e2b\u0e25\u0e31\u0e07 ZenleLix / IT \u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e2a\u0e16\u0e32\u0e19\u0e30"
    }
    // Each label ends with a separator and a space so the amount line can append the currency and
    // number straight after it.
    val referenceLabel = when(lang) { "lo" -> "\u0e8d\u0ead\u0e94\u0ead\u0ec9\u0eb2\u0e87\u0ead\u0eb5\u0e87: "; "en" -> "Reference amount: "; else -> "\u0e22\u0e2d\u0e14\u0e2d\u0e49\u0e32\u0e07\u0e2d\u0e34\u0e07: " }
    val payLabel = when(lang) { "lo" -> "\u0ec4\u0e9b\u0e8a\u0eb3\u0ea5\u0eb0\u0ec1\u0e9e\u0eb1\u0e81\u0ec0\u0e81\u0e94"; "en" -> "Pay package"; else -> "\u0e44\u0e1b\u0e0a\u0e33\u0e23\u0e30\u0e41\u0e1e\u0e47\u0e01\u0e40\u0e01\u0e08" }
    // The lock dialog cannot be dismissed; it only disappears once the runtime is unlocked.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { Button(onClick = onBilling, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF176DED))) { Text(payLabel, fontWeight = FontWeight.Bold) } },
        title = { Text(title, color = Color(0xFF172B4E), fontWeight = FontWeight.ExtraBold) },
        text = { Column {
            Text(body, color = Color(0xFF66758D), fontSize = 13.sp, lineHeight = 20.sp)
            // The amount line appears only when amountDue is non-null and above zero. "THB" gets a
            // single symbol character with no space, while any other currency code is printed
            // followed by a space. For example, 99.9 in "USD" reads "Reference amount: USD 99.90"
            // in English.
            runtime.amountDue?.takeIf { it > 0.0 }?.let { Text(referenceLabel + (if (runtime.currency == "THB") "\u0e3f" else "${runtime.currency} ") + runtimeMoney.format(it), modifier = Modifier.padding(top = 10.dp), color = Color(0xFF176DED), fontWeight = FontWeight.Bold) }
        } },
        shape = RoundedCornerShape(24.dp),
    )
}

/**
 * Unlike the subscription dialog, this one checks no state, so showing or hiding it is entirely up
 * to the caller.
 */
@Composable
fun NativeMdmDeviceLockDialog() {
    val lang = NativeUiLanguage.state(LocalContext.current).value
    val title = when(lang) { "lo" -> "\u0ead\u0eb8\u0e9b\u0eb0\u0e81\u0ead\u0e99\u0e96\u0eb7\u0e81\u0e9b\u0eb4\u0e94\u0ec3\u0e8a\u0ec9\u0e87\u0eb2\u0e99\u0ec2\u0e94\u0e8d IT"; "en" -> "Device disabled by IT"; else -> "\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c\u0e16\u0e39\u0e01\u0e1b\u0e34\u0e14\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e42\u0e14\u0e22 IT" }
    val body = when(lang) {
        "lo" -> "\u0ec0\u0e84\u0eb7\u0ec8\u0ead\u0e87 POS \u0e99\u0eb5\u0ec9\u0e96\u0eb7\u0e81\u0ea5\u0eb1\u0ead\u0e81\u0ec2\u0e94\u0e8d MDM. \u0e81\u0eb0\u0ea5\u0eb8\u0e99\u0eb2\u0e95\u0eb4\u0e94\u0e95\u0ecd\u0ec8 IT. \u0ec1\u0ead\u0eb1\u0e9a\u0e88\u0eb0\u0e81\u0ea7\u0e94\u0eaa\u0ead\u0e9a CpIPOS \u0e95\u0ecd\u0ec8\u0ec0\u0e99\u0eb7\u0ec8\u0ead\u0e87 \u0ec1\u0ea5\u0eb0\u0e9b\u0ebb\u0e94\u0ea5\u0eb1\u0ead\u0e81\u0ec0\u0ea1\u0eb7\u0ec8\u0ead IT \u0ec0\u0e9b\u0eb5\u0e94\u0ec3\u0e8a\u0ec9\u0e87\u0eb2\u0e99."
        "en" -> "This POS device is locked by MDM. Contact IT. The app will keep checking ZenleLix and unlock automatically after IT enables the device."
        else -> "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07 POS \u0e19\u0e35\u0e49\u0e16\u0e39\u0e01\u0e25\u0e47\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e23\u0e30\u0e1a\u0e1a MDM \u0e01\u0e23\u0e38\u0e13\u0e32\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d\u0e1c\u0e39\u0e49\u0e14\u0e39\u0e41\u0e25 IT \u0e41\u0e2d\u0e1b\u0e08\u0e30\u0e15\u0e23\u0e27\u0e08\u0e2a\u0e2d\u0e1a\u0e2a\u0e16\u0e32\u0e19\u0e30\u0e01\u0e31\u0e1a ZenleLix \u0e2d\u0e31\u0e15\u0e42\u0e19\u0e21\u0e31\u0e15\u0e34\u0e41\u0e25\u0e30\u0e1b\u0e25\u0e14\u0e25\u0e47\u0e2d\u0e01\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e04\u0e33\u0e2a\u0e31\u0e48\u0e07\u0e40\u0e1b\u0e34\u0e14\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19"
    }
    // An empty confirmButton and a no-op onDismissRequest leave the user no action at all, so the
    // dialog blocks the screen for as long as it is composed.
    AlertDialog(onDismissRequest = {}, confirmButton = {}, title = { Text(title, color = Color(0xFF172B4E), fontWeight = FontWeight.ExtraBold) }, text = { Text(body, color = Color(0xFF66758D), fontSize = 13.sp, lineHeight = 20.sp) }, shape = RoundedCornerShape(24.dp))
}
