/*
 * Renders one receipt line as a list item: a flexible left column with name, unit price and
 * optional notes, fixed-width quantity and amount columns on its right, then a small gap before
 * the next item.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenlelix.pos.next.core.offline.DemoReceiptLine
import com.zenlelix.pos.next.core.print.printableReceiptItemNotes

// Item content of the saved receipt's line list: name, unit price and notes, then quantity and amount.
@Composable
fun LazyItemScope.SavedDemoReceiptLineContent(items: List<DemoReceiptLine>, index: Int) {
    // The caller must pass an index within items, or this lookup throws.
    val line = items[index]
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Weight 1f gives this column whatever width the 21dp and 67dp columns leave, so long
        // names wrap instead of pushing the numbers out.
        Column(Modifier.weight(1f)) {
            Text(line.name, color = receiptInk, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 15.sp)
            Text("× ${baht(line.unitPrice)}", fontSize = 10.sp, color = Color(0xFF506078))
            // The notes row is only added when printableReceiptItemNotes returns non-null.
            printableReceiptItemNotes(line.notes)?.let { notes ->
                Text(notes, fontSize = 10.sp, color = Color(0xFF506078), lineHeight = 13.sp)
            }
        }
        Text(line.quantity.toString(), modifier = Modifier.width(21.dp), fontSize = 12.sp, color = receiptInk, textAlign = TextAlign.Center)
        // End alignment keeps amounts lined up at the right edge across rows.
        Text(baht(line.amount), modifier = Modifier.width(67.dp), fontSize = 12.sp, color = receiptInk, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
    }
    // This spacer sits below the row, not inside it, so every item ends with a 2dp gap.
    Spacer(Modifier.height(2.dp))
}
