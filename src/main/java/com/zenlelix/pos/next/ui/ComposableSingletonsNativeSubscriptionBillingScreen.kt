/*
 * Holds fixed composable lambdas for the subscription billing screen: a back-title label, a
 * loading placeholder, monthly and yearly labels, action labels, an owner-only notice, and
 * empty-state and heading rows. Each text comes from nativeUiText with a key and a default string.
 * The receiver type of each lambda limits where it can be placed: RowScope ones go into row
 * content slots, LazyItemScope ones become items of a lazy list, and plain ones go into
 * parameterless slots.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Prefixes the looked-up title with a ‹ glyph.
 */
internal val `lambda_543456217`: @Composable RowScope.() -> Unit = { Text(text = "‹ ${nativeUiText("more.title", "เพิ่มเติม")}") }

/**
 * The fixed 180 dp height gives the loading item a stable size in the list, with the billingBlue
 * spinner centered inside it.
 */
internal val `lambda_203003431`: @Composable LazyItemScope.() -> Unit = { Box(modifier = Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = billingBlue) } }

internal val `lambda_1825993034`: @Composable () -> Unit = { Text(nativeUiText("billing.monthly", "รายเดือน")) }

internal val `lambda_391915155`: @Composable () -> Unit = { Text(nativeUiText("billing.yearly", "รายปี")) }

/**
 * Passes false as the second argument of BillingMessage.
 */
internal val `lambda_1337175678`: @Composable LazyItemScope.() -> Unit = { BillingMessage(nativeUiText("billing.owner_only", "เฉพาะ Owner เท่านั้นที่ส่งคำขอชำระแพ็กเกจได้"), false) }

internal val `lambda_884957083`: @Composable RowScope.() -> Unit = { Text(nativeUiText("billing.renew", "ต่ออายุ / เปลี่ยนแพ็กเกจ"), fontWeight = FontWeight.Bold) }

internal val `lambda_859277011`: @Composable RowScope.() -> Unit = { Text(nativeUiText("billing.pay", "แจ้งชำระเงินด้วยสลิป"), fontWeight = FontWeight.Bold) }

internal val `lambda_620908610`: @Composable RowScope.() -> Unit = { Text(nativeUiText("billing.refresh", "รีเฟรช")) }

internal val `lambda_1618049671`: @Composable LazyItemScope.() -> Unit = { BillingEmpty(nativeUiText("billing.no_requests", "ยังไม่มีคำขอแพ็กเกจ")) }

/**
 * Receipts section heading, styled with billingInk and ExtraBold weight.
 */
internal val `lambda_2079266658`: @Composable LazyItemScope.() -> Unit = { Text(text = nativeUiText("billing.receipts", "ใบเสร็จ"), color = billingInk, fontWeight = FontWeight.ExtraBold) }

internal val `lambda_554861062`: @Composable LazyItemScope.() -> Unit = { BillingEmpty(nativeUiText("billing.no_receipts", "ยังไม่มีใบเสร็จ")) }
