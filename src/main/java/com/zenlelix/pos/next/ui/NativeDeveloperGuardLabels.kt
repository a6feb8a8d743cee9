/*
 * Private title, button label and status texts for the developer guard screen, each a fixed
 * string. Bold weight marks the title and the checking headline.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun DeveloperGuardTitle() {
  Text("กรุณาปิดโหมดนักพัฒนา", fontWeight = FontWeight.Bold)
}

/**
 * The RowScope receiver limits this label to button content.
 */
@Composable
private fun RowScope.DeveloperGuardButtonLabel() {
  Text("เปิดการตั้งค่า Android")
}

@Composable
private fun DeveloperGuardCheckingText() {
  Text("กำลังตรวจสอบความปลอดภัย", fontWeight = FontWeight.Bold)
}

@Composable
private fun DeveloperGuardDescription() {
  Text("กำลังอ่านนโยบาย Android ของร้านจาก Acme / IT กรุณาตรวจสอบอินเทอร์เน็ต หากระบบยังไม่ตอบกลับ หน้าขายจะไม่เปิดเพื่อป้องกันการข้ามเงื่อนไขความปลอดภัย")
}

// Intentionally empty slot content while the check is running.
@Composable
private fun DeveloperGuardEmptySlot() {
}
