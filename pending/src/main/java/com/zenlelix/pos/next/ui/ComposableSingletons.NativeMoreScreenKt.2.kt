package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Fixed composable bodies (labels, hints and list items) of the NativeMoreScreen.
object `ComposableSingletons$NativeMoreScreenKt` {

  @Composable
  internal fun `lambda_207474700$lambda$0`() {
    Text("\u0e17\u0e35\u0e48\u0e2d\u0e22\u0e39\u0e48\u0e1c\u0e39\u0e49\u0e40\u0e2a\u0e35\u0e22\u0e20\u0e32\u0e29\u0e35 (\u0e1a\u0e49\u0e32\u0e19\u0e40\u0e25\u0e02\u0e17\u0e35\u0e48 / \u0e2b\u0e21\u0e39\u0e48 / \u0e16\u0e19\u0e19 / \u0e2d\u0e32\u0e04\u0e32\u0e23)")
  }

  @Composable
  internal fun RowScope.`lambda_792717166$lambda$0`() {
    Text("\u0e1a\u0e31\u0e19\u0e17\u0e36\u0e01")
  }

  @Composable
  internal fun RowScope.`lambda__1996037507$lambda$0`() {
    Text("\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01")
  }

  @Composable
  internal fun `lambda__5982608$lambda$0`() {
    Text("\u0e04\u0e49\u0e19\u0e2b\u0e32\u0e40\u0e25\u0e02\u0e1a\u0e34\u0e25")
  }

  @Composable
  internal fun RowScope.`lambda_1125911024$lambda$0`() {
    Text("\u0e04\u0e49\u0e19\u0e2b\u0e32")
  }

  @Composable
  internal fun RowScope.`lambda__1787364728$lambda$0`() {
    Text("\u0e1b\u0e34\u0e14")
  }

  @Composable
  internal fun `lambda__1147996994$lambda$0`() {
    Text("PIN Owner/Manager")
  }

  @Composable
  internal fun RowScope.`lambda_1128548136$lambda$0`() {
    // This repeats the text of an earlier RowScope body. The two are separate copies, so a wording
    // change must be made in both.
    Text("\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01")
  }

  @Composable
  internal fun RowScope.`lambda__301879576$lambda$0`() {
    Text(
      "+ \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e43\u0e2b\u0e21\u0e48",
      fontWeight = FontWeight.ExtraBold
    )
  }

  @Composable
  internal fun `lambda__194515929$lambda$0`() {
    Text("\u0e04\u0e49\u0e19\u0e2b\u0e32\u0e0a\u0e37\u0e48\u0e2d \u0e2b\u0e23\u0e37\u0e2d\u0e40\u0e25\u0e02\u0e1c\u0e39\u0e49\u0e40\u0e2a\u0e35\u0e22\u0e20\u0e32\u0e29\u0e35")
  }

  @Composable
  internal fun RowScope.`lambda_1822302119$lambda$0`() {
    // This repeats the text of an earlier RowScope body. Keep both copies in step.
    Text("\u0e04\u0e49\u0e19\u0e2b\u0e32")
  }

  @Composable
  internal fun LazyItemScope.`lambda_1837782176$lambda$0`() {
    Text(
      "\u0e17\u0e30\u0e40\u0e1a\u0e35\u0e22\u0e19\u0e1c\u0e39\u0e49\u0e40\u0e2a\u0e35\u0e22\u0e20\u0e32\u0e29\u0e35 \u2192 \u0e40\u0e25\u0e37\u0e2d\u0e01\u0e1a\u0e34\u0e25\u0e22\u0e49\u0e2d\u0e19\u0e2b\u0e25\u0e31\u0e07 \u2192 \u0e15\u0e23\u0e27\u0e08\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c/PIN \u2192 \u0e1e\u0e34\u0e21\u0e1e\u0e4c\u0e15\u0e32\u0e21\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e17\u0e35\u0e48\u0e15\u0e31\u0e49\u0e07\u0e44\u0e27\u0e49\u0e43\u0e19 ZenleLix",
      color = moreMuted,
      fontSize = 10.sp
    )
  }

  @Composable
  internal fun LazyItemScope.`lambda_306306397$lambda$0`() {
    LoadingBlock()
  }

  /**
   * As relative widths these weights total 3.7, so the columns get about 49%, 18% and 34% of the
   * row.
   */
  @Composable
  internal fun LazyItemScope.`lambda_2070225076$lambda$0`() {
    // Column titles with their relative widths
    TableHeader(
      listOf(
        "\u0e0a\u0e37\u0e48\u0e2d / \u0e40\u0e25\u0e02\u0e1c\u0e39\u0e49\u0e40\u0e2a\u0e35\u0e22\u0e20\u0e32\u0e29\u0e35" to 1.8f,
        "\u0e40\u0e04\u0e22\u0e2d\u0e2d\u0e01" to 0.65f,
        "\u0e14\u0e33\u0e40\u0e19\u0e34\u0e19\u0e01\u0e32\u0e23" to 1.25f
      )
    )
  }

  @Composable
  internal fun RowScope.`lambda_865380752$lambda$0`() {
    Text(
      "\u0e2d\u0e2d\u0e01\u0e43\u0e1a\u0e01\u0e33\u0e01\u0e31\u0e1a",
      color = moreBlue,
      fontSize = 9.sp,
      fontWeight = FontWeight.Bold
    )
  }

  @Composable
  internal fun RowScope.`lambda_1690621397$lambda$0`() {
    // ARGB literal with alpha 0xFF, so fully opaque. It is not one of the shared more* colours, so
    // palette edits there do not reach it.
    Text(
      "\u0e25\u0e1a",
      color = Color(0xFFB13F4C),
      fontSize = 9.sp,
      fontWeight = FontWeight.Bold
    )
  }
}
