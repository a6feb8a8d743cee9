package com.zenlelix.pos.next.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.R

/** The choice of sales mode: takeaway or dine-in. */
@Composable
fun HomeModeScreen(onSelect: (MockSaleMode) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(17.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.pos_home_title), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = liveInk)
        Text(stringResource(R.string.pos_home_subtitle), fontSize = 13.sp, color = Color(0xFF71849B))
        listOf(
            Triple(MockSaleMode.Takeaway, R.string.pos_mode_takeaway to R.string.pos_mode_takeaway_subtitle, R.drawable.ic_mode_takeaway),
            Triple(MockSaleMode.DineIn, R.string.pos_mode_table to R.string.pos_mode_table_subtitle, R.drawable.ic_mode_table),
        ).forEach { (mode, texts, icon) ->
            Row(
                Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(20.dp)).clickable { onSelect(mode) }.padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Image(painterResource(icon), null, Modifier.size(48.dp))
                Column {
                    Text(stringResource(texts.first), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = liveInk)
                    Text(stringResource(texts.second), fontSize = 12.sp, color = Color(0xFF71849B))
                }
            }
        }
    }
}
