package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each lambda is built once when the file's top-level values are initialized, so every caller gets
 * the same instance and Compose can treat the parameter as unchanged across recompositions.
 */
internal val lambda1793119826: @Composable () -> Unit = { lambda1793119826Content() }

internal val lambdaNeg1283567853: @Composable () -> Unit = { lambdaNeg1283567853Content() }

internal val lambdaNeg923336961: @Composable () -> Unit = { lambdaNeg923336961Content() }

internal val lambda1346746614: @Composable () -> Unit = { lambda1346746614Content() }

/**
 * The RowScope receiver lets these lambdas go only into slots that expect RowScope content. They
 * cannot be swapped with the plain () -> Unit values.
 */
internal val lambda792717166: @Composable RowScope.() -> Unit = { lambda792717166Content() }

internal val lambdaNeg1996037507: @Composable RowScope.() -> Unit =
    { lambdaNeg1996037507Content() }

internal val lambda642823554: @Composable () -> Unit = { lambda642823554Content() }

internal val lambda1458894995: @Composable () -> Unit = { lambda1458894995Content() }

internal val lambdaNeg1088980214: @Composable () -> Unit = { lambdaNeg1088980214Content() }

internal val lambdaNeg440752757: @Composable () -> Unit = { lambdaNeg440752757Content() }

internal val lambda207474700: @Composable () -> Unit = { lambda207474700Content() }

internal val lambdaNeg1787364728: @Composable RowScope.() -> Unit =
    { lambdaNeg1787364728Content() }

internal val lambdaNeg5982608: @Composable () -> Unit = { lambdaNeg5982608Content() }

internal val lambda1125911024: @Composable RowScope.() -> Unit = { lambda1125911024Content() }

internal val lambda1128548136: @Composable RowScope.() -> Unit = { lambda1128548136Content() }

internal val lambdaNeg1147996994: @Composable () -> Unit = { lambdaNeg1147996994Content() }

internal val lambdaNeg301879576: @Composable RowScope.() -> Unit =
    { lambdaNeg301879576Content() }

internal val lambdaNeg194515929: @Composable () -> Unit = { lambdaNeg194515929Content() }

internal val lambda1822302119: @Composable RowScope.() -> Unit = { lambda1822302119Content() }

/**
 * The LazyItemScope receiver limits these to item content inside a lazy list.
 */
internal val lambda1837782176: @Composable LazyItemScope.() -> Unit = { lambda1837782176Content() }

internal val lambda306306397: @Composable LazyItemScope.() -> Unit = { lambda306306397Content() }

internal val lambda2070225076: @Composable LazyItemScope.() -> Unit = { lambda2070225076Content() }

internal val lambda865380752: @Composable RowScope.() -> Unit = { lambda865380752Content() }

internal val lambda1690621397: @Composable RowScope.() -> Unit = { lambda1690621397Content() }

internal val lambdaNeg1387559879: @Composable LazyItemScope.() -> Unit =
    { lambdaNeg1387559879Content() }

internal val lambda1911502575: @Composable RowScope.() -> Unit = { lambda1911502575Content() }

internal val lambdaNeg1026646523: @Composable LazyItemScope.() -> Unit =
    { lambdaNeg1026646523Content() }

/**
 * The font size is in sp, so it scales with the user's font-size setting, while the dp padding
 * does not. 0xFF9B6518 carries alpha 0xFF, so the colour is fully opaque.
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
 * This label sets moreBlue explicitly. The other labels here give no colour and take the
 * surrounding content colour instead.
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

@Composable
internal fun LazyItemScope.lambda1028958168Content(): Unit {
    LoadingBlock()
}

@Composable
internal fun LazyItemScope.lambda728527639Content(): Unit {
    EmptyBlock("ไม่พบประวัติกะในช่วงที่เลือก")
}

/**
 * ExtraBold sets this heading apart from the Bold labels elsewhere in this file.
 */
@Composable
internal fun lambdaNeg1020740568Content(): Unit =
    Text(
        text = "ตัวกรองประวัติกะ",
        fontWeight = FontWeight.ExtraBold,
    )

@Composable
internal fun lambda1681904603Content(): Unit =
    Text(text = "ทุกสาขา")

@Composable
internal fun RowScope.lambda1135805087Content(): Unit =
    Text(text = "↻ รีเฟรชข้อมูล")
