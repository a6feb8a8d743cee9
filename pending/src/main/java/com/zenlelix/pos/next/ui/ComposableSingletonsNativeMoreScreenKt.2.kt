package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambda singletons used by NativeMoreScreen.
internal object ComposableSingletonsNativeMoreScreenKt {
  /**
   * Each lambda is held in a val of this object, so every caller gets the same instance and
   * Compose sees an unchanged parameter instead of a new lambda on each recomposition.
   */
  internal val lambdaMinus1136003908: @Composable RowScope.() -> Unit = {
      lambdaMinus1136003908Body()
  }

  internal val lambdaMinus1020740568: @Composable () -> Unit = {
      lambdaMinus1020740568Body()
  }

  internal val lambdaMinus1539717665: @Composable () -> Unit = {
      lambdaMinus1539717665Body()
  }

  /**
   * The LazyItemScope receiver means this fits only where lazy list item content is expected; the
   * RowScope ones likewise fit only Row content slots.
   */
  internal val lambdaMinus1133322591: @Composable LazyItemScope.() -> Unit = {
      lambdaMinus1133322591Body()
  }

  internal val lambdaMinus1221270493: @Composable RowScope.() -> Unit = {
      lambdaMinus1221270493Body()
  }

  internal val lambdaMinus1301646591: @Composable RowScope.() -> Unit = {
      lambdaMinus1301646591Body()
  }

  internal val lambdaMinus1366045802: @Composable LazyItemScope.() -> Unit = {
      lambdaMinus1366045802Body()
  }

  internal val lambdaMinus1445187089: @Composable () -> Unit = {
      lambdaMinus1445187089Body()
  }

  internal val lambdaMinus1231351643: @Composable RowScope.() -> Unit = {
      lambdaMinus1231351643Body()
  }

  internal val lambdaMinus1155644283: @Composable RowScope.() -> Unit = {
      lambdaMinus1155644283Body()
  }

  internal val lambdaMinus1283567853: @Composable () -> Unit = {
      lambdaMinus1283567853Body()
  }

  internal val lambdaMinus1088980214: @Composable () -> Unit = {
      lambdaMinus1088980214Body()
  }

  internal val lambdaMinus1147996994: @Composable () -> Unit = {
      lambdaMinus1147996994Body()
  }

  internal val lambdaMinus1387559879: @Composable LazyItemScope.() -> Unit = {
      lambdaMinus1387559879Body()
  }

  internal val lambdaMinus1026646523: @Composable LazyItemScope.() -> Unit = {
      lambdaMinus1026646523Body()
  }

  @Composable
  internal fun LazyItemScope.lambdaMinus1387559879Body() {
      EmptyBlock("\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e21\u0e35\u0e17\u0e30\u0e40\u0e1a\u0e35\u0e22\u0e19\u0e1c\u0e39\u0e49\u0e40\u0e2a\u0e35\u0e22\u0e20\u0e32\u0e29\u0e35")
  }

  @Composable
  internal fun RowScope.lambda1911502575Body() {
      Text("\u2039 \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e40\u0e15\u0e34\u0e21")
  }

  @Composable
  internal fun LazyItemScope.lambdaMinus1026646523Body() {
      // Placed as its own lazy item, this adds a fixed 10 dp vertical gap and still counts as an
      // item in the list.
      Spacer(Modifier.height(10.dp))
  }
}
