/*
 * Draws the upper part of the home: a blue banner, one card per sales mode, and a list of
 * shortcuts. HomeModeScreen always calls onSelect when a card is tapped, even when locked reports
 * the mode as outside the package. Refusing a locked mode is therefore the caller's job, and the
 * badge is only a marker. HomeShortcuts keeps the fixed entries the role may see and passes a
 * tapped entry's key to onOpen. Every text comes from nativeUiText, using a dictionary key plus a
 * fallback taken from a literal or a string resource.
 */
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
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

/** The home's banner and its choice of sales mode: takeaway or dine-in; a mode the package leaves out is marked. */
@Composable
fun HomeModeScreen(onSelect: (MockSaleMode) -> Unit, locked: (MockSaleMode) -> Boolean = { false }) {
    Column(Modifier.fillMaxWidth().padding(17.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            Modifier.fillMaxWidth().background(Color(0xFF176DED), RoundedCornerShape(20.dp)).padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // weight(1f) gives the banner text whatever width is left beside the 56dp image.
            Column(Modifier.weight(1f)) {
                Text(nativeUiText("home.banner.title", "ระบบจัดการร้าน (POS)"), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
                Text(nativeUiText("home.banner.subtitle", "ขายง่าย จัดการครบ เชื่อมทุกอุปกรณ์"), fontSize = 12.sp, color = Color.White)
            }
            Image(painterResource(R.drawable.ic_home_pos_devices), null, Modifier.size(56.dp))
        }
        // Each entry is a mode, its title and subtitle pair, and its icon. This order is the order
        // of the cards. Both cards are always drawn, whatever the package allows.
        listOf(
            Triple(
                MockSaleMode.Takeaway,
                nativeUiText("home.takeaway", stringResource(R.string.pos_mode_takeaway)) to nativeUiText("home.takeaway.subtitle", stringResource(R.string.pos_mode_takeaway_subtitle)),
                R.drawable.ic_mode_takeaway,
            ),
            Triple(
                MockSaleMode.DineIn,
                nativeUiText("home.dine", stringResource(R.string.pos_mode_table)) to nativeUiText("home.dine.subtitle", stringResource(R.string.pos_mode_table_subtitle)),
                R.drawable.ic_mode_table,
            ),
        ).forEach { (mode, texts, icon) ->
            Row(
                Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(20.dp)).clickable { onSelect(mode) }.padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Image(painterResource(icon), null, Modifier.size(48.dp))
                Column(Modifier.weight(1f)) {
                    Text(texts.first, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = liveInk)
                    Text(texts.second, fontSize = 12.sp, color = Color(0xFF71849B))
                }
                // locked defaults to false for every mode, so no badge shows unless the caller
                // passes its own check.
                if (locked(mode)) {
                    Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFFFFF3DD)) {
                        Text(nativeUiText("home.package_locked", "ไม่อยู่ในแพ็กเกจ"), Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = Color(0xFF9B6518), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * The home's shortcuts: the More pages and the stock tab by their keys, and "news" for the
 * announcements with their unread count. Those the signed-in role may not see are left out.
 */
@Composable
fun HomeShortcuts(unreadNews: Int, onOpen: (String) -> Unit) {
    // The role is empty while signed out, and that is what the visibility checks in the filter
    // below receive.
    val role = LocalNativePosRole.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 17.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The filter always keeps news. Stock is checked as a main tab through nativeTabVisible,
        // and every other key is checked as a More page through nativeMoreVisible. For example, a
        // role that may see the stock tab but not the receipts page gets rows for stock and news,
        // but none for receipts.
        listOf(
            Triple("receipts", nativeUiText("home.receipts", "ใบเสร็จย้อนหลัง"), R.drawable.ic_receipt_bill),
            Triple("summary", nativeUiText("home.summary", "สรุปยอดขาย"), R.drawable.ic_nav_report),
            Triple("stock", nativeUiText("home.products", "จัดการสินค้า"), R.drawable.ic_nav_stock),
            Triple("shift", nativeUiText("home.close_shift", "ปิดกะ"), R.drawable.ic_nav_cash_drawer),
            Triple("news", nativeUiText("home.news", "ข่าวสาร"), R.drawable.ic_nav_news),
        ).filter { (key) -> key == "news" || if (key == "stock") nativeTabVisible(role, key) else nativeMoreVisible(role, key) }.forEach { (key, label, icon) ->
            Row(
                Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).clickable { onOpen(key) }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Image(painterResource(icon), null, Modifier.size(28.dp))
                Text(label, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = liveInk)
                // The badge appears only on the news row and only for a positive count. A count of
                // zero or less hides it.
                if (key == "news" && unreadNews > 0) {
                    Text("$unreadNews", Modifier.background(Color(0xFFD92D45), CircleShape).padding(horizontal = 8.dp, vertical = 2.dp), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
