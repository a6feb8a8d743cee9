/*
 * Shows the settings hub: a scrolling list of cards, each opening one settings screen, with a
 * bottom menu fixed below the list. A per-session page key picks what is drawn. "hub", or any key
 * no branch matches, draws the card list; each known key draws its screen instead, which gets a
 * back callback that resets the key to "hub". Each card asks the optional entitlements whether it
 * is unlocked. A tap on a locked card stores a reason string that is passed to the lock dialog,
 * and the dialog's dismiss callback clears it.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosEntitlements
import com.zenlelix.pos.next.core.webpos.WebPosSession

/**
 * Shared by the hub and its cards: ink for titles, muted grey for subtitles and locked chevrons,
 * blue for unlocked chevrons.
 */
private val settingsHubInk = Color(0xFF172B4E)
private val settingsHubBlue = Color(0xFF176DED)
private val settingsHubMuted = Color(0xFF71849B)

@Composable
fun NativeSettingsHubScreen(
    client: WebPosClient,
    session: WebPosSession,
    onTab: (String) -> Unit,
    entitlements: WebPosEntitlements? = null
) {
    // Keyed on session.id, so a new session drops any open sub-screen and starts again at "hub".
    val page = remember(session.id) { mutableStateOf("hub") }
    // Label of the locked feature last tapped, handed to the lock dialog; null once the dialog is
    // dismissed. It is also keyed on the session, so a reason from one session does not carry into
    // the next.
    val lockReason = remember(session.id) { mutableStateOf<String?>(null) }

    // The "settings" tab returns to the hub; other tabs are forwarded.
    fun routeBottom(tab: String) {
        // Passed to every sub-screen as its bottom-menu handler. Tapping "settings" while inside a
        // sub-screen leaves it for the hub instead of asking the parent to switch tabs.
        if (tab == "settings") page.value = "hub" else onTab(tab)
    }

    // Any value without a branch, "hub" included, lands in else and draws the card list. A key set
    // by a card with no branch here would show the hub again rather than fail.
    when (page.value) {
        "support" -> NativeHelpCenterScreen(client, session, { page.value = "hub" }, ::routeBottom)
        "language" -> NativeLanguageSettingsScreen(client, session, { page.value = "hub" }, ::routeBottom)
        "table_qr" -> NativeTableQrSettingsScreen(client, session, { page.value = "hub" }, ::routeBottom)
        "order_kitchen" -> NativeOrderKitchenSettingsScreen(client, session, entitlements, { page.value = "hub" }, ::routeBottom)
        "printer" -> NativePrinterSettingsScreen(client, session, { page.value = "hub" }, ::routeBottom)
        "branches" -> NativeBranchSettingsScreen(client, session, { page.value = "hub" }, ::routeBottom)
        "store" -> NativeStoreSettingsScreen(client, session, { page.value = "hub" }, ::routeBottom)
        "taxes" -> NativeTaxSettingsScreen(client, session, { page.value = "hub" }, ::routeBottom)
        "users" -> NativePosUsersSettingsScreen(client, session, { page.value = "hub" }, ::routeBottom)
        "notifications" -> NativeNotificationSettingsScreen(client, session, ::routeBottom) { page.value = "hub" }
        "payments" -> NativePaymentSettingsScreen(client, session, { page.value = "hub" }, ::routeBottom)
        "devices" -> NativeDeviceSettingsScreen(client, session, { page.value = "hub" }, ::routeBottom)
        else -> {
            // The hub is drawn only in the else branch, so the lock dialog below exists only while
            // the card list is showing.
            Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
                Column(Modifier.fillMaxSize()) {
                    // weight(1f) gives the scrolling list the height left over after the bottom
                    // menu, so the menu stays pinned while the cards scroll. Status-bar padding
                    // comes before the scroll so the inset is not scrolled away.
                    Column(
                        Modifier.weight(1f).fillMaxWidth().statusBarsPadding().verticalScroll(rememberScrollState()).padding(start = 17.dp, top = 15.dp, end = 17.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        Text(nativeUiText("settings.title", "ตั้งค่า"), color = settingsHubInk, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                        // Header line with the branch name and device code read straight from the
                        // session.
                        Text("${session.branchName} · เครื่อง ${session.deviceCode}", color = settingsHubMuted, fontSize = 12.sp)
                        // Missing entitlements count as allowed, so with null every card is
                        // unlocked. Otherwise the permission, the card's menu key and
                        // "main.settings" are passed to allows.
                        fun nativeAllowed(permission: String, menuKey: String): Boolean =
                            entitlements?.allows(permission, menuKey, "main.settings") ?: true

                        // Each card works out its access twice: once negated for the locked badge
                        // and once in the click handler. Both checks must use the same arguments,
                        // or a card could look locked yet open, or look open yet show the lock
                        // dialog.
                        SettingsHubCard(
                            "🏪",
                            nativeUiText("settings.store", "ตั้งชื่อร้านค้า / บริษัท"),
                            nativeUiText("settings.store.subtitle", "ชื่อร้าน โลโก้ ที่อยู่ และเบอร์ติดต่อ · ใช้ร่วมกับ ZenleLix และใบเสร็จ"),
                            !nativeAllowed("core_pos_sales", "settings.store"),
                        ) {
                            // A locked tap never changes the page; it only sets the reason, so the
                            // hub stays visible under the dialog.
                            if (nativeAllowed("core_pos_sales", "settings.store")) page.value = "store" else lockReason.value = "ตั้งชื่อร้านค้า / บริษัท"
                        }
                        SettingsHubCard(
                            "🏬",
                            nativeUiText("settings.branches", "เพิ่มสาขา"),
                            nativeUiText("settings.branches.subtitle", "เพิ่ม แก้ไข และปิดใช้งานสาขา · ใช้ข้อมูลชุดเดียวกับ ZenleLix"),
                            !nativeAllowed("branch_management", "settings.branches"),
                        ) {
                            if (nativeAllowed("branch_management", "settings.branches")) page.value = "branches" else lockReason.value = "เพิ่มสาขา"
                        }
                        SettingsHubCard(
                            "🧾",
                            nativeUiText("settings.devices", "เพิ่มเครื่องแคชเชียร์"),
                            nativeUiText("settings.devices.subtitle", "ผูกเครื่อง POS กับสาขา รหัสเครื่อง Counter สถานะ และนโยบายล็อกอิน"),
                            !nativeAllowed("mobile_device_enrollment", "settings.devices"),
                        ) {
                            if (nativeAllowed("mobile_device_enrollment", "settings.devices")) page.value = "devices" else lockReason.value = "เพิ่มเครื่องแคชเชียร์"
                        }
                        SettingsHubCard(
                            "👥",
                            nativeUiText("settings.users", "ผู้ใช้งาน POS"),
                            nativeUiText("settings.users.subtitle", "พนักงาน บทบาท รหัสพนักงาน PIN Permission Role และขอบเขตเครื่อง"),
                            !nativeAllowed("user_management", "settings.users"),
                        ) {
                            if (nativeAllowed("user_management", "settings.users")) page.value = "users" else lockReason.value = "ผู้ใช้งาน POS"
                        }
                        // Needs all three checks: the menu enabled, table_management and
                        // qr_table_ordering. Example: menu on and table_management on, but
                        // qr_table_ordering off gives true && true && false = false, so the card
                        // is locked. Each check counts as true when entitlements is null.
                        SettingsHubCard(
                            "▦",
                            nativeUiText("settings.table_qr", "ตั้งค่า QR โต๊ะ"),
                            nativeUiText("settings.table_qr.subtitle", "กำหนดอายุ QR แบบตามเวลา/ชั่วโมง หรือใช้งานจนปิดบิล"),
                            !((entitlements?.menuEnabled("settings.table_qr", "main.settings") ?: true) && (entitlements?.featureEnabled("table_management") ?: true) && (entitlements?.featureEnabled("qr_table_ordering") ?: true)),
                        ) { if ((entitlements?.menuEnabled("settings.table_qr", "main.settings") ?: true) && (entitlements?.featureEnabled("table_management") ?: true) && (entitlements?.featureEnabled("qr_table_ordering") ?: true)) page.value = "table_qr" else lockReason.value = "ตั้งค่า QR โต๊ะ" }
                        SettingsHubCard(
                            "％",
                            nativeUiText("settings.taxes", "ตั้งค่าภาษี"),
                            nativeUiText("settings.taxes.subtitle", "VAT และภาษีหัก ณ ที่จ่าย · คำนวณจากยอดหลังส่วนลดเหมือน ZenleLix"),
                            !nativeAllowed("core_pos_sales", "settings.taxes"),
                        ) {
                            if (nativeAllowed("core_pos_sales", "settings.taxes")) page.value = "taxes" else lockReason.value = "ตั้งค่าภาษี"
                        }
                        SettingsHubCard(
                            "🌐",
                            nativeUiText("settings.language", "เปลี่ยนภาษา"),
                            nativeUiText("settings.language.subtitle", "ไทย / English / ລາວ ตามตัวเลือกของ ZenleLix"),
                            !(entitlements?.menuEnabled("settings.language", "main.settings") ?: true),
                        ) { if (entitlements?.menuEnabled("settings.language", "main.settings") ?: true) page.value = "language" else lockReason.value = "เปลี่ยนภาษา" }
                        // Needs the menu enabled and at least one of two features. Example:
                        // qr_table_ordering off and kitchen_printing on gives true && (false ||
                        // true) = true, so the card opens. With both features off it is locked.
                        SettingsHubCard(
                            "🍳",
                            nativeUiText("settings.order_kitchen", "การแจ้งเตือนออเดอร์และครัว"),
                            nativeUiText("settings.order_kitchen.subtitle", "POP UP, ส่งเข้าครัวอัตโนมัติ และพิมพ์ครัวอัตโนมัติ พร้อม IT override"),
                            !((entitlements?.menuEnabled("settings.order_kitchen", "main.settings") ?: true) && ((entitlements?.featureEnabled("qr_table_ordering") ?: true) || (entitlements?.featureEnabled("kitchen_printing") ?: true))),
                        ) { if ((entitlements?.menuEnabled("settings.order_kitchen", "main.settings") ?: true) && ((entitlements?.featureEnabled("qr_table_ordering") ?: true) || (entitlements?.featureEnabled("kitchen_printing") ?: true))) page.value = "order_kitchen" else lockReason.value = "การแจ้งเตือนออเดอร์และครัว" }
                        SettingsHubCard(
                            "🎧",
                            nativeUiText("settings.support", "ศูนย์ช่วยเหลือ"),
                            nativeUiText("settings.support.subtitle", "ZenleLix Support Center · LINE และช่องทางติดต่อบริษัท"),
                            !(entitlements?.menuEnabled("settings.support", "main.settings") ?: true),
                        ) { if (entitlements?.menuEnabled("settings.support", "main.settings") ?: true) page.value = "support" else lockReason.value = "ศูนย์ช่วยเหลือ" }
                        // Gated by the qr_table_ordering permission, not by a
                        // notifications-specific one.
                        SettingsHubCard(
                            "🔔",
                            nativeUiText("settings.notifications", "ตั้งค่าการแจ้งเตือน"),
                            nativeUiText("settings.notifications.subtitle", "POP UP, เสียง, ระดับเสียง และสถานะ Android Notification"),
                            !nativeAllowed("qr_table_ordering", "settings.notifications"),
                        ) {
                            // Sets "notifications", whose branch above takes its arguments in a
                            // different order from the other screens.
                            if (nativeAllowed("qr_table_ordering", "settings.notifications")) page.value = "notifications" else lockReason.value = "ตั้งค่าการแจ้งเตือน"
                        }
                        SettingsHubCard(
                            "💳",
                            nativeUiText("settings.payments", "ตั้งค่าชำระเงิน"),
                            nativeUiText("settings.payments.subtitle", "บัญชีรับโอน PromptPay และ QR · ใช้ร่วมกับ ZenleLix และหน้าชำระเงิน"),
                            !nativeAllowed("core_pos_sales", "settings.payments"),
                        ) {
                            if (nativeAllowed("core_pos_sales", "settings.payments")) page.value = "payments" else lockReason.value = "ตั้งค่าชำระเงิน"
                        }
                        // The menu key is "settings.printers", but the page key it sets is
                        // "printer", which is what the when branch matches.
                        SettingsHubCard(
                            "🖨️",
                            nativeUiText("settings.printers", "ตั้งค่า เครื่องปริ้นใบเสร็จ"),
                            nativeUiText("settings.printers.subtitle", "ค้นหาและเชื่อมต่อ LAN / USB / Bluetooth พร้อมกำหนดเส้นทางพิมพ์"),
                            !nativeAllowed("core_pos_sales", "settings.printers"),
                        ) {
                            if (nativeAllowed("core_pos_sales", "settings.printers")) page.value = "printer" else lockReason.value = "ตั้งค่าเครื่องปริ้นใบเสร็จ"
                        }
                    }
                    // Repeats routeBottom's rule inline: "settings" shows the hub again, and any
                    // other tab goes to the parent.
                    HomeBottomMenu(active = "settings", onTab = {
                        if (it == "settings") page.value = "hub" else onTab(it)
                    })
                }
            }
            // Always composed alongside the hub and given the current reason, which may be null.
            // Dismissing sets it back to null.
            NativePackageLockDialog(lockReason.value) { lockReason.value = null }
        }
    }
}

/**
 * The whole card is always clickable, even when locked. locked only adds the upgrade badge and
 * greys the chevron, so whether a tap opens a screen or the lock dialog is left entirely to
 * onClick.
 */
@Composable
private fun SettingsHubCard(icon: String, title: String, subtitle: String, locked: Boolean = false, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = Color.White,
        shadowElevation = 2.dp
    ) {
        // The text column takes weight(1f), so long titles and subtitles wrap inside it and the
        // icon, badge and chevron keep their width.
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(13.dp)) {
            // The icon string is drawn as text, so an emoji or symbol glyph shows inside the
            // tinted rounded tile.
            Surface(shape = RoundedCornerShape(13.dp), color = Color(0xFFE8F2FF)) {
                Text(icon, Modifier.padding(9.dp), fontSize = 25.sp)
            }
            Column(Modifier.weight(1f)) {
                Text(title, color = settingsHubInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                Text(subtitle, color = settingsHubMuted, fontSize = 11.sp, lineHeight = 15.sp)
            }
            // The badge is a lock icon with an upgrade label in an amber pill, shown only for
            // locked cards.
            if (locked) {
                Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFFFFF3DD)) {
                    Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Lock, null, tint = Color(0xFFC17717), modifier = Modifier.size(12.dp))
                        Text("อัปเกรด", color = Color(0xFFC17717), fontSize = 10.sp, fontWeight = FontWeight.Black)
                    }
                }
                // Adds a gap between the badge and the chevron; without a badge only the row's
                // 13dp spacing applies.
                Spacer(Modifier.width(6.dp))
            }
            // The chevron is always shown; only its colour changes, muted when locked and blue
            // when open.
            Text("›", color = if (locked) settingsHubMuted else settingsHubBlue, fontSize = 28.sp)
        }
    }
}
