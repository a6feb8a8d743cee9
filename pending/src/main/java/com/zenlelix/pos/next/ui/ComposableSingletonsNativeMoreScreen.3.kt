package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Composable content lambdas of the NativeMoreScreen screen: table headers, labels,
// empty states, button labels and the taxpayer form header.
// Members used here, declared elsewhere in NativeMoreScreen.kt:
// @Composable fun TableHeader(columns: List<Pair<String, Float>>)
// @Composable fun EmptyBlock(text: String)
// val moreMuted: Color
@Composable
private fun LazyItemScope.TableHeaderItem() {
    // Each pair is a column title and its Float. The four Floats total 3.95, so the first column's
    // 1.55 is about 39% of that.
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
    // Top and Start are Column's defaults, so these arguments change nothing.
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
    // The 13-digit rule appears only in this label text; nothing here checks the input.
    Text("เลขผู้เสียภาษี 13 หลัก")
}

@Composable
private fun PostalCodeLabel() {
    Text("รหัสไปรษณีย์")
}
