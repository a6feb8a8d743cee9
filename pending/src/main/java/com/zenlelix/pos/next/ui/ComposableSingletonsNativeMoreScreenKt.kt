package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable lambdas without captured state, shared as singletons by the
// NativeMoreScreen file.
@Suppress("ktlint")
internal object ComposableSingletonsNativeMoreScreenKt {
  /**
   * Amber notice shown to accounts that can view table status but lack the tables:manage
   * permission needed to add tables.
   */
  internal val `lambda-904429092`: @Composable () -> Unit = {
      Text(
          text = "บัญชีนี้ดูสถานะโต๊ะได้ แต่ไม่มีสิทธิ์ tables:manage สำหรับเพิ่มโต๊ะ",
          modifier = Modifier.padding(12.dp),
          color = Color(0xFF8A5A00),
          fontSize = 10.sp,
      )
      }
  internal val `lambda416499431`: @Composable () -> Unit = {
      Text("จำนวนที่นั่ง")
      }
  internal val `lambda-1980829558`: @Composable () -> Unit = {
      Text("จำนวนโต๊ะที่ต้องการเพิ่ม")
      }
  /**
   * Only displays the 1–50 range; nothing here enforces it.
   */
  internal val `lambda985089559`: @Composable () -> Unit = {
      Text("เพิ่มได้ครั้งละ 1–50 โต๊ะ")
      }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons, so these labels can be
   * passed straight in.
   */
  internal val `lambda2133637593`: @Composable RowScope.() -> Unit = {
      Text("ยกเลิก")
      }

  internal val `lambda-2065479686`: @Composable RowScope.() -> Unit = {
      Text("↻ รีเฟรช")
      }

  internal val `lambda1191235884`: @Composable RowScope.() -> Unit = {
      Text(
          text = "+ เพิ่มทีละรายการ",
          fontWeight = FontWeight.Bold,
          fontSize = 11.sp,
      )
      }

  internal val `lambda985762922`: @Composable RowScope.() -> Unit = {
      Text(
          text = "+ เพิ่มหลายรายการ",
          fontWeight = FontWeight.Bold,
          fontSize = 11.sp,
      )
      }

  /**
   * With zero elevation and no border, only the cream fill sets this card apart from the list. Its
   * content is the permission notice above.
   */
  internal val `lambda-2015464489`: @Composable LazyItemScope.() -> Unit = {
      Surface(
          modifier = Modifier,
          shape = RoundedCornerShape(13.dp),
          color = Color(0xFFFFF7E7),
          tonalElevation = 0.dp,
          shadowElevation = 0.dp,
          border = null,
          content = `lambda-904429092`,
      )
      }

  internal val `lambda-845845399`: @Composable LazyItemScope.() -> Unit = {
      LoadingBlock()
      }

  /**
   * Each column label is paired with a float, listed in display order.
   */
  internal val `lambda210737536`: @Composable LazyItemScope.() -> Unit = {
      TableHeader(
          listOf(
              "โต๊ะ" to 1.2f,
              "โซน" to 1.1f,
              "ที่นั่ง" to 0.65f,
              "สถานะ" to 1f,
          )
      )
      }

  internal val `lambda1632836165`: @Composable LazyItemScope.() -> Unit = {
      EmptyBlock("ยังไม่มีโต๊ะในสาขานี้")
      }

  internal val `lambda-637307867`: @Composable () -> Unit = {
      Text(
          text = "ค้นหาชื่อ / เบอร์โทร / อีเมล",
      )
      }

  internal val `lambda-1231351643`: @Composable RowScope.() -> Unit = {
      Text("ค้นหา")
      }

  internal val `lambda936527730`: @Composable RowScope.() -> Unit = {
      Text(
          text = "+ เพิ่มสมาชิก",
          fontWeight = FontWeight.Bold,
      )
      }

  /**
   * Same body as the earlier loading lambda, but a separate instance.
   */
  internal val `lambda-837842778`: @Composable LazyItemScope.() -> Unit = {
      LoadingBlock()
      }
}
