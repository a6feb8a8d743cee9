/*
 * Private button labels for the photo picker; each draws one fixed string and, through RowScope,
 * must run inside button content.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.OutlinedButtonLabel() {
  Text("ถ่ายรูป")
}

@Composable
private fun RowScope.OutlinedButtonLabel2() {
  Text("เลือกจากเครื่อง")
}

@Composable
private fun RowScope.TextButtonLabel() {
  Text("ไม่เปลี่ยนรูปในรอบนี้")
}
