/*
 * Holds the fixed labels, title and delete notice of the sales list screen as composable lambdas
 * in an object, so each lambda is created once and the same instance is passed on every
 * recomposition. Most are RowScope extensions, the type Material3 button content slots take.
 * deleteInfoColumn, dateRangeTitle and printReceiptLabel take no receiver. None of them reads
 * state, so their output never changes.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas of the sales list screen that capture no state, kept as singletons.
 */
internal object NativeSalesListScreenSingletons {
  /**
   * Uses salesBlue, like the refresh, chevron and calendar labels, so the header actions share one
   * color.
   */
  internal val backToMoreLabel: @Composable RowScope.() -> Unit = {
    Text(text = "‹ เพิ่มเติม", color = salesBlue)
  }

  internal val refreshButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "↻ รีเฟรช", color = salesBlue)
  }

  /**
   * The two chevrons differ only in glyph, and 22.sp makes them larger than the other labels.
   */
  internal val leadingChevronIcon: @Composable RowScope.() -> Unit = {
    Text(text = "‹", color = salesBlue, fontSize = 22.sp)
  }

  internal val trailingChevronIcon: @Composable RowScope.() -> Unit = {
    Text(text = "›", color = salesBlue, fontSize = 22.sp)
  }

  internal val dateRangeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "ปฏิทิน  เลือกวันที่เริ่มต้น – วันที่สิ้นสุด",
      color = salesBlue,
    )
  }

  /**
   * Shows a two-line notice in one red, with the first line a point larger than the second.
   * fillMaxWidth and 11.dp padding let it span its container with an inset.
   */
  internal val deleteInfoColumn: @Composable () -> Unit = {
    Column(Modifier.fillMaxWidth().padding(11.dp)) {
      Text(
        "การลบบิลยังไม่ยืนยัน ห้ามส่งคำขอซ้ำ",
        color = Color(0xFFAB4342),
        fontSize = 12.sp,
      )
      Text(
        "โปรดตรวจสอบใน ZenleLix Web ก่อนทำรายการลบใหม่",
        color = Color(0xFFAB4342),
        fontSize = 11.sp,
      )
    }
  }

  /**
   * This label uses a different red from the notice above.
   */
  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text("ลบบิล", color = Color(0xFFCE354C), fontSize = 12.sp)
  }

  internal val previousLabel: @Composable RowScope.() -> Unit = {
    Text("ก่อนหน้า")
  }

  internal val nextLabel: @Composable RowScope.() -> Unit = {
    Text("ถัดไป")
  }

  internal val dateRangeTitle: @Composable () -> Unit = {
    Text("เลือกช่วงวันที่ขาย", fontWeight = FontWeight.ExtraBold)
  }

  internal val okButtonLabel: @Composable RowScope.() -> Unit = {
    Text("ตกลง")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("ยกเลิก")
  }

  internal val printReceiptLabel: @Composable () -> Unit = {
    Text("พิมพ์ใบเสร็จ")
  }

  /**
   * Shows the same text as okButtonLabel, but is a separate instance.
   */
  internal val okTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text("ตกลง")
  }
}
