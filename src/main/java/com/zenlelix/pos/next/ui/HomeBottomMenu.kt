/*
 * Draws the home's bottom tab bar as a white rounded row of icon-and-label tabs, keeping only the
 * tabs that nativeTabVisible allows for the role in LocalNativePosRole. A tap only reports the
 * tab's key to onTab. The caller owns the selection and passes it back as active. Each label is
 * looked up by its dictionary key in homeTabKeys, with the string resource as the fallback text.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.R

/**
 * Each entry is a tab key, a label resource and an icon, and the list order is the order shown
 * from left to right. A key added here also needs an entry in homeTabKeys, because getValue throws
 * for a missing key.
 */
private val homeTabs = listOf(
    Triple("sale", R.string.pos_nav_sale, R.drawable.ic_nav_cart),
    Triple("history", R.string.pos_nav_history, R.drawable.ic_nav_history),
    Triple("report", R.string.pos_nav_report, R.drawable.ic_nav_report),
    Triple("stock", R.string.pos_nav_stock, R.drawable.ic_nav_stock),
    Triple("settings", R.string.pos_nav_setting, R.drawable.ic_nav_setting),
)

/** Each tab's key in the UI dictionary; the "history" tab opens the More screen. */
private val homeTabKeys = mapOf("sale" to "nav.sale", "history" to "nav.more", "report" to "nav.report", "stock" to "nav.stock", "settings" to "nav.settings")

/** The main tabs; those the signed-in role may not see are left out. */
@Composable
fun HomeBottomMenu(modifier: Modifier = Modifier, active: String, onTab: (String) -> Unit) {
    // The root screen provides an empty role while no session is signed in.
    val role = LocalNativePosRole.current
    Row(
        modifier
            .fillMaxWidth()
            .padding(12.dp)
            .navigationBarsPadding()
            .background(Color.White, RoundedCornerShape(22.dp))
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Hidden tabs are dropped rather than disabled, so SpaceEvenly spreads only the tabs that
        // remain.
        homeTabs.filter { nativeTabVisible(role, it.first) }.forEach { (tab, label, icon) ->
            val selected = tab == active
            // An unselected tab is dimmed to 55% opacity. The selected one stays fully opaque and
            // its label turns bold and blue.
            Column(
                Modifier.clickable { onTab(tab) }.padding(horizontal = 8.dp).alpha(if (selected) 1f else 0.55f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(painterResource(icon), null, Modifier.size(24.dp))
                Text(
                    nativeUiText(homeTabKeys.getValue(tab), stringResource(label)),
                    fontSize = 11.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    color = if (selected) Color(0xFF176DED) else liveInk,
                )
            }
        }
    }
}
