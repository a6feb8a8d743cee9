package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

/** Column titles of a More table; each Float is the column's relative width. */
@Composable
internal fun TableHeader(columns: List<Pair<String, Float>>) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)) {
        columns.forEach { (title, weight) -> Text(title, Modifier.weight(weight), color = moreMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
    }
}

/** One row of a More table, with the same relative widths as its header. */
@Composable
internal fun TableRow(columns: List<Pair<String, Float>>) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(13.dp), color = Color.White) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            columns.forEach { (text, weight) -> Text(text, Modifier.weight(weight), color = moreInk, fontSize = 12.sp) }
        }
    }
}
