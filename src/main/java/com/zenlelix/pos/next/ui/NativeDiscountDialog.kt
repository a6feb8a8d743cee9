/*
 * Shows a dialog for editing a discount on a given subtotal. The chosen kind and the typed input
 * are kept as local state. On every recomposition they are rebuilt into a draft PosDiscount, whose
 * amount and validity drive the preview line, the error text and the confirm button. Confirm
 * passes the draft to onConfirm, one dismiss-slot button passes a default PosDiscount() to
 * onConfirm, and the other calls onDismiss.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.zenlelix.pos.next.core.pos.Satang

@Composable
@Suppress("LongParameterList")
fun NativeDiscountDialog(subtotal: Long, current: PosDiscount, onDismiss: () -> Unit, onConfirm: (PosDiscount) -> Unit) {
  // Both states are seeded from current only on first composition, so later changes to current are
  // ignored while the dialog stays shown.
  var kind by remember { mutableStateOf(current.kind) }
  var input by remember { mutableStateOf(current.input) }
  // The draft and its amount are recomputed from the current state each time, so the preview
  // always matches the field.
  val draft = PosDiscount(kind, input)
  val amount = draft.amount(subtotal)
  val labels = `ComposableSingletons$NativeDiscountDialogKt`
  AlertDialog(
    onDismissRequest = onDismiss,
    shape = RoundedCornerShape(24.dp),
    containerColor = Color(0xFFF9FBFF),
    title = labels.`lambda$2036379098`,
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
        Text("ยอดสินค้าก่อนลด ฿" + Satang.of(subtotal).bahtText())
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
          val modes = listOf("percent" to "เปอร์เซ็นต์ (%)", "amount" to "จำนวนเงิน (฿)")
          // Picking a kind clears the input, so a number typed for one kind is never read as the
          // other.
          modes.forEachIndexed { index, mode ->
            SegmentedButton(selected = kind == mode.first, onClick = { kind = mode.first; input = "" }, shape = SegmentedButtonDefaults.itemShape(index, modes.size), label = { Text(mode.second) })
          }
        }
        // An edit is kept only if it has at most 11 characters and matches digits with one
        // optional point and up to two decimals. For example, "12.5" is accepted, while "12.345"
        // is rejected and the field keeps its prior value. Empty input is also accepted.
        OutlinedTextField(
          value = input,
          onValueChange = { if (it.length <= 11 && it.matches(Regex("[0-9]*\\.?[0-9]{0,2}"))) input = it },
          modifier = Modifier.fillMaxWidth(),
          label = { Text(if (kind == "percent") "ส่วนลด %" else "ส่วนลดบาท") },
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
          singleLine = true,
        )
        // The net value is clamped at zero, so an amount above the subtotal shows 0 instead of a
        // negative number.
        Text("ลด ฿${Satang.of(amount).bahtText()}   •   สุทธิ ฿${Satang.of((subtotal - amount).coerceAtLeast(0)).bahtText()}", color = Color(0xFF176DED), fontWeight = FontWeight.Bold)
        // The same blank-input test also disables confirm, so no error shows before anything is
        // typed.
        if (input.isNotBlank() && !draft.valid(subtotal)) {
          Text("ส่วนลดต้องไม่เกินยอดสินค้า และต้องเหลือยอดชำระมากกว่า ฿0.00", color = Color(0xFFAF3449))
        }
      }
    },
confirmButton = { Button(onClick = { onConfirm(draft) }, enabled = input.isNotBlank() && draft.valid(subtotal), content = labels.`lambda$1307129798`) },
dismissButton = { TextButton(onClick = { onConfirm(PosDiscount()) }, content = labels.`lambda$_53595947`); TextButton(onClick = onDismiss, content = labels.`lambda$1253339660`) },
  )
}
