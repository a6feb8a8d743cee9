package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Composable lambda bodies used by the NativeMoreScreen lists, dialogs and buttons.
class `ComposableSingletons$NativeMoreScreenKt` {
  /**
   * These are companion-object vals, so each lambda is created once and keeps the same instance
   * across recompositions. Passing that same instance lets Compose treat the parameter as
   * unchanged.
   */
  companion object {
    /**
     * The receiver type has to match the slot the lambda is passed to. LazyItemScope is for
     * lazy-list items, RowScope is for button content, and no receiver is for plain slots such as
     * dialog titles.
     */
    val lambda__1973287531: @Composable LazyItemScope.() -> Unit = {
      LoadingBlock()
    }

    val lambda_760248958: @Composable LazyItemScope.() -> Unit = {
      Text(
        text = "อันดับยอดขายสำเร็จ 30 วันล่าสุด",
        color = moreMuted,
        fontSize = 11.sp
      )
    }

    val lambda__187247975: @Composable LazyItemScope.() -> Unit = {
      LoadingBlock()
    }

    val lambda__1133322591: @Composable LazyItemScope.() -> Unit = {
      EmptyBlock("ยังไม่มีข้อมูลสินค้าขายดี")
    }

    val lambda_1078782204: @Composable () -> Unit = {
      Text(
        text = "อันดับสินค้าขายดีทั้งหมด",
        fontWeight = FontWeight.ExtraBold
      )
    }

    val lambda__1221270493: @Composable RowScope.() -> Unit = {
      Text(text = "ปิด")
    }

    val lambda_685736370: @Composable RowScope.() -> Unit = {
      Text(
        text = "พิมพ์ใบเสร็จ",
        fontWeight = FontWeight.Bold
      )
    }

    val lambda__1301646591: @Composable RowScope.() -> Unit = {
      Text(text = "ปิด")
    }

    val lambda__1750924064: @Composable () -> Unit = {
      Text(text = "ค้นหาเลขบิล")
    }

    val lambda_651171936: @Composable RowScope.() -> Unit = {
      Text(text = "ค้นหา")
    }

    val lambda_1428373016: @Composable RowScope.() -> Unit = {
      Text(text = "↻ รีเฟรช")
    }

    val lambda__1366045802: @Composable LazyItemScope.() -> Unit = {
      LoadingBlock()
    }

    val lambda_1112635762: @Composable LazyItemScope.() -> Unit = {
      EmptyBlock("ไม่พบใบเสร็จในช่วงวันที่นี้")
    }

    val lambda_1769036293: @Composable RowScope.() -> Unit = {
      Text(text = "ก่อนหน้า")
    }

    val lambda_487831534: @Composable RowScope.() -> Unit = {
      Text(text = "ถัดไป")
    }

    val lambda__1445187089: @Composable () -> Unit = {
      Text(text = "โซน")
    }

    val lambda__501570628: @Composable () -> Unit = {
      Text(text = "ถ้าโซนยังไม่มี ระบบ ZenleLix จะสร้างให้")
    }
  }
}
