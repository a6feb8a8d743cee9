package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas for the button labels, dialog titles, field labels and arrows
 * used on the "more" screen.
 */
public object ComposableSingletonsNativeMoreScreenKt {
  /**
   * Each label is a val on an object, so it is created once and the same lambda instance is passed
   * on every recomposition. Button content slots take a RowScope receiver; the dialog title and
   * field label slots take none.
   */
  public val applyFilterButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e15\u0e31\u0e27\u0e01\u0e23\u0e2d\u0e07")
  }

  public val closeFilterButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u0e1b\u0e34\u0e14")
  }

  public val shiftSummaryTitle: @Composable () -> Unit = {
    Text("\u0e2a\u0e23\u0e38\u0e1b\u0e01\u0e30", fontWeight = FontWeight.ExtraBold)
  }

  /**
   * Kept separate from closeFilterButtonLabel even though the text is identical, so each dialog's
   * label can change on its own.
   */
  public val closeShiftSummaryButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u0e1b\u0e34\u0e14")
  }

  public val openShiftTitle: @Composable () -> Unit = {
    Text("\u0e40\u0e1b\u0e34\u0e14\u0e01\u0e30", fontWeight = FontWeight.ExtraBold)
  }

  public val startingChangeFieldLabel: @Composable () -> Unit = {
    Text("\u0e40\u0e07\u0e34\u0e19\u0e17\u0e2d\u0e19\u0e40\u0e23\u0e34\u0e48\u0e21\u0e15\u0e49\u0e19 (\u0e1a\u0e32\u0e17)")
  }

  public val cancelOpenShiftButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01")
  }

  public val closeShiftTitle: @Composable () -> Unit = {
    Text("\u0e1b\u0e34\u0e14\u0e01\u0e30", fontWeight = FontWeight.ExtraBold)
  }

  public val countedCashFieldLabel: @Composable () -> Unit = {
    Text("\u0e40\u0e07\u0e34\u0e19\u0e2a\u0e14\u0e17\u0e35\u0e48\u0e19\u0e31\u0e1a\u0e44\u0e14\u0e49 (\u0e1a\u0e32\u0e17)")
  }

  public val cancelCloseShiftButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01")
  }

  /**
   * Both arrows use the same color and 23.sp size so the previous and next controls match; change
   * them together.
   */
  public val previousArrowLabel: @Composable RowScope.() -> Unit = {
    Text("\u2039", color = moreBlue, fontSize = 23.sp)
  }

  public val nextArrowLabel: @Composable RowScope.() -> Unit = {
    Text("\u203a", color = moreBlue, fontSize = 23.sp)
  }

  /**
   * At 12.sp this is smaller than the other labels.
   */
  public val calendarRangeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "\u0e1b\u0e0f\u0e34\u0e17\u0e34\u0e19  \u0e40\u0e25\u0e37\u0e2d\u0e01\u0e27\u0e31\u0e19\u0e17\u0e35\u0e48\u0e40\u0e23\u0e34\u0e48\u0e21\u0e15\u0e49\u0e19 \u2013 \u0e27\u0e31\u0e19\u0e17\u0e35\u0e48\u0e2a\u0e34\u0e49\u0e19\u0e2a\u0e38\u0e14",
        color = moreBlue,
        fontSize = 12.sp)
  }

  public val selectDateRangeTitle: @Composable () -> Unit = {
    Text(
        "\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e0a\u0e48\u0e27\u0e07\u0e27\u0e31\u0e19\u0e17\u0e35\u0e48",
        fontWeight = FontWeight.ExtraBold)
  }

  public val useDateRangeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u0e43\u0e0a\u0e49\u0e0a\u0e48\u0e27\u0e07\u0e27\u0e31\u0e19\u0e17\u0e35\u0e48")
  }

  public val cancelDateRangeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01")
  }

  // Intentionally renders nothing.
  public val emptyContent: @Composable () -> Unit = {}

  /**
   * The symbol and the word are one string, so they always render together in a single Text.
   */
  public val refreshButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u21bb \u0e23\u0e35\u0e40\u0e1f\u0e23\u0e0a")
  }
}
