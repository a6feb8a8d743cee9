/*
 * Holds the More screen's fixed composable content (button labels, dialog titles, field labels,
 * hints, list rows and table headers) as functions and lambda values on one object. Each lambda is
 * stored in a val, so it is created once when the object initializes and the same instance is
 * reused on every composition. The receiver sets where each piece fits: RowScope ones go into
 * Row-content slots such as Material3 button content, LazyItemScope ones are lazy-list item
 * bodies, and receiverless ones fit plain slots such as titles and text-field labels. Shared looks
 * come from LoadingBlock, EmptyBlock, TableHeader, moreMuted and moreBlue.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The More screen's fixed composable bodies (labels, dialog titles, hints, list items and the
// taxpayer form header), one object (the compiler keeps ComposableSingletons$NativeMoreScreenKt
// for the screen file's own lambdas).
internal object ComposableSingletonsNativeMoreScreenKt {
  @Composable
  internal fun `lambda_207474700$lambda$0`() {
    Text("\u0e17\u0e35\u0e48\u0e2d\u0e22\u0e39\u0e48\u0e1c\u0e39\u0e49\u0e40\u0e2a\u0e35\u0e22\u0e20\u0e32\u0e29\u0e35 (\u0e1a\u0e49\u0e32\u0e19\u0e40\u0e25\u0e02\u0e17\u0e35\u0e48 / \u0e2b\u0e21\u0e39\u0e48 / \u0e16\u0e19\u0e19 / \u0e2d\u0e32\u0e04\u0e32\u0e23)")
  }

  /**
   * The RowScope receiver matches Material3 Button content, which is typed RowScope.() -> Unit, so
   * this can be passed straight to a button.
   */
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
    Text("\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01")
  }

  /**
   * This is the only button label among the functions that uses ExtraBold; the other labels use
   * the default weight or Bold.
   */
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
    Text("\u0e04\u0e49\u0e19\u0e2b\u0e32")
  }

  /**
   * This is a lazy-list row of muted 10.sp hint text, so it sits as a caption between the list's
   * other items.
   */
  @Composable
  internal fun LazyItemScope.`lambda_1837782176$lambda$0`() {
    Text(
      "\u0e17\u0e30\u0e40\u0e1a\u0e35\u0e22\u0e19\u0e1c\u0e39\u0e49\u0e40\u0e2a\u0e35\u0e22\u0e20\u0e32\u0e29\u0e35 \u2192 \u0e40\u0e25\u0e37\u0e2d\u0e01\u0e1a\u0e34\u0e25\u0e22\u0e49\u0e2d\u0e19\u0e2b\u0e25\u0e31\u0e07 \u2192 \u0e15\u0e23\u0e27\u0e08\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c/PIN \u2192 \u0e1e\u0e34\u0e21\u0e1e\u0e4c\u0e15\u0e32\u0e21\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e17\u0e35\u0e48\u0e15\u0e31\u0e49\u0e07\u0e44\u0e27\u0e49\u0e43\u0e19 ZenleLix",
      color = moreMuted,
      fontSize = 10.sp
    )
  }

  /**
   * These LoadingBlock rows are separate instances with the same body; each list that shows a
   * loading state gets its own.
   */
  @Composable
  internal fun LazyItemScope.`lambda_306306397$lambda$0`() {
    LoadingBlock()
  }

  /**
   * Taken as relative widths, the weights total 3.7, so the columns get about 49%, 18% and 34% of
   * the row.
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

  /**
   * The small 9.sp bold text in moreBlue fits a compact row action, and it is smaller than the
   * list's 10.sp hint.
   */
  @Composable
  internal fun RowScope.`lambda_865380752$lambda$0`() {
    Text(
      "\u0e2d\u0e2d\u0e01\u0e43\u0e1a\u0e01\u0e33\u0e01\u0e31\u0e1a",
      color = moreBlue,
      fontSize = 9.sp,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * The color is a literal ARGB value instead of a shared palette value, so changing the theme
   * colors will not change it.
   */
  @Composable
  internal fun RowScope.`lambda_1690621397$lambda$0`() {
    Text(
      "\u0e25\u0e1a",
      color = Color(0xFFB13F4C),
      fontSize = 9.sp,
      fontWeight = FontWeight.Bold
    )
  }

    /**
     * The LoadingBlock lambdas here and at the other loading items are distinct objects, so
     * swapping one does not affect the others.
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

    /**
     * EmptyBlock receives its message as a literal, so each list's empty state has its own
     * wording.
     */
    val lambda__1133322591: @Composable LazyItemScope.() -> Unit = {
      EmptyBlock("ยังไม่มีข้อมูลสินค้าขายดี")
    }

    /**
     * The ExtraBold weight matches the other dialog titles in this object, such as those for the
     * shift dialogs.
     */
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

  /**
   * The 12.dp padding is applied to the text itself and keeps it off the edges of the Surface that
   * hosts it below.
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
   * This is display text only; nothing in this lambda checks the count that is entered.
   */
  internal val `lambda985089559`: @Composable () -> Unit = {
      Text("เพิ่มได้ครั้งละ 1–50 โต๊ะ")
      }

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
   * This builds a flat card with 13.dp rounded corners and no elevation or border. Its content
   * reads `lambda-904429092` only when the Surface composes, not when the object initializes, so
   * the order of the two declarations does not matter.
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
   * The weights total 3.95, so as relative widths the columns take about 30%, 28%, 16% and 25%.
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

  internal val `lambda-837842778`: @Composable LazyItemScope.() -> Unit = {
      LoadingBlock()
      }

  /**
   * The public labels below are plain Text calls with no styling except where noted, so they take
   * the surrounding button or dialog text style.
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
   * The 23.sp single glyph in moreBlue is far larger than the 9–12.sp text used elsewhere here;
   * nextArrowLabel mirrors it.
   */
  public val previousArrowLabel: @Composable RowScope.() -> Unit = {
    Text("\u2039", color = moreBlue, fontSize = 23.sp)
  }

  public val nextArrowLabel: @Composable RowScope.() -> Unit = {
    Text("\u203a", color = moreBlue, fontSize = 23.sp)
  }

  /**
   * The calendar-range label uses moreBlue at 12.sp, the same accent color as the arrows, but at a
   * smaller size.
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

  public val refreshButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u21bb \u0e23\u0e35\u0e40\u0e1f\u0e23\u0e0a")
  }

  /**
   * The wrapper passes its LazyItemScope receiver on to the extension body function, which is why
   * the body must keep the same receiver type.
   */
  internal val lambdaMinus1387559879: @Composable LazyItemScope.() -> Unit = {
      lambdaMinus1387559879Body()
  }

  internal val lambdaMinus1026646523: @Composable LazyItemScope.() -> Unit = {
      lambdaMinus1026646523Body()
  }

  /**
   * An extension on LazyItemScope can only be called where such a receiver is in scope, here via
   * the wrapper lambda above.
   */
  @Composable
  internal fun LazyItemScope.lambdaMinus1387559879Body() {
      EmptyBlock("\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e21\u0e35\u0e17\u0e30\u0e40\u0e1a\u0e35\u0e22\u0e19\u0e1c\u0e39\u0e49\u0e40\u0e2a\u0e35\u0e22\u0e20\u0e32\u0e29\u0e35")
  }

  /**
   * This RowScope body has no wrapping val in this object, so a caller must supply its own
   * RowScope, for example from inside button content.
   */
  @Composable
  internal fun RowScope.lambda1911502575Body() {
      Text("\u2039 \u0e40\u0e1e\u0e34\u0e48\u0e21\u0e40\u0e15\u0e34\u0e21")
  }

  @Composable
  internal fun LazyItemScope.lambdaMinus1026646523Body() {
      // As a list item, a 10.dp Spacer adds a fixed vertical gap between the rows around it.
      Spacer(Modifier.height(10.dp))
  }

  @Composable
  private fun LazyItemScope.TableHeaderItem() {
      // The weights total 3.95, so the first column gets about 39% of the row and the last about
      // 15%.
      TableHeader(listOf("สมาชิก" to 1.55f, "เบอร์โทร" to 1.10f, "คะแนน" to .70f, "แต้ม" to .60f))
  }

  @Composable
  private fun LazyItemScope.EmptyItem() {
      EmptyBlock("ไม่พบสมาชิก")
  }

  @Composable
  private fun MemberNameLabel() {
      Text("ชื่อสมาชิก")
  }

  @Composable
  private fun PhoneLabel() {
      Text("เบอร์โทร")
  }

  @Composable
  private fun EmailLabel() {
      Text("อีเมล")
  }

  @Composable
  private fun ScoreLabel() {
      Text("คะแนน")
  }

  @Composable
  private fun PointsLabel() {
      Text("แต้ม")
  }

  @Composable
  private fun RowScope.SaveButtonLabel() {
      Text("บันทึก")
  }

  @Composable
  private fun RowScope.CancelButtonLabel() {
      Text("ยกเลิก")
  }

  @Composable
  private fun TaxInfoHeader() {
      // Arrangement.Top and Alignment.Start are Column's defaults, so stating them does not change
      // the layout; the title sits above a muted 10.sp subtitle.
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
          Text("เพิ่มข้อมูลผู้เสียภาษี", fontWeight = FontWeight.ExtraBold)
          Text("ฟอร์มเดียวกับ ZenleLix · เลือกพื้นที่จากรหัสไปรษณีย์", color = moreMuted, fontSize = 10.sp)
      }
  }

  @Composable
  private fun TaxNameLabel() {
      Text("ชื่อสำหรับออกภาษี")
  }

  @Composable
  private fun TaxIdLabel() {
      Text("เลขผู้เสียภาษี 13 หลัก")
  }

  @Composable
  private fun PostalCodeLabel() {
      Text("รหัสไปรษณีย์")
  }

  /**
   * The expression body returns Text's Unit result. The 8.sp text with 8.dp by 4.dp padding and a
   * literal color makes a small badge-like tag.
   */
  @Composable
  internal fun lambdaNeg695801659Content(): Unit =
      Text(
          text = "แพ็กเกจ",
          modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
          color = Color(0xFF9B6518),
          fontSize = 8.sp,
          fontWeight = FontWeight.Bold,
      )

  @Composable
  internal fun RowScope.lambda2145845988Content(): Unit =
      Text(
          text = "เปิดกะ",
          fontWeight = FontWeight.Bold,
      )

  @Composable
  internal fun RowScope.lambdaNeg1567475678Content(): Unit =
      Text(
          text = "ปิดกะ",
          fontWeight = FontWeight.Bold,
      )

  /**
   * This matches the other filter labels by using moreBlue, which the open- and close-shift labels
   * next to it do not use.
   */
  @Composable
  internal fun RowScope.lambdaNeg862538356Content(): Unit =
      Text(
          text = "ตัวกรอง",
          color = moreBlue,
          fontWeight = FontWeight.Bold,
      )

  @Composable
  internal fun RowScope.lambda1531344334Content(): Unit =
      Text(
          text = "สรุปกะ",
          fontWeight = FontWeight.Bold,
      )

  /**
   * The block body behaves the same as the expression bodies nearby; both forms produce a
   * composable that returns Unit.
   */
  @Composable
  internal fun LazyItemScope.lambda1028958168Content(): Unit {
      LoadingBlock()
  }

  /**
   * This is the empty state for a date-filtered list, so its EmptyBlock shows when the range has
   * no rows.
   */
  @Composable
  internal fun LazyItemScope.lambda728527639Content(): Unit {
      EmptyBlock("ไม่พบประวัติกะในช่วงที่เลือก")
  }

  @Composable
  internal fun lambdaNeg1020740568Content(): Unit =
      Text(
          text = "ตัวกรองประวัติกะ",
          fontWeight = FontWeight.ExtraBold,
      )

  /**
   * With no receiver it fits a plain slot such as a dropdown entry or text field value, unlike the
   * RowScope refresh label after it.
   */
  @Composable
  internal fun lambda1681904603Content(): Unit =
      Text(text = "ทุกสาขา")

  @Composable
  internal fun RowScope.lambda1135805087Content(): Unit =
      Text(text = "↻ รีเฟรชข้อมูล")
}
