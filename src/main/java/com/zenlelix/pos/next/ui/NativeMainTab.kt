/*
 * Renders the main POS tabs and routes each tab name to its screen. The role check and the
 * settings, report, history and stock tabs hand off to their own screens before any local state is
 * created, and all other tabs fall through to the in-file layout. That layout holds receipt-page
 * state keyed on the session and tab, loads a page of receipt history in a launched effect when
 * the tab asks for it, and draws a bill list with paging, a product list or store details. A
 * bottom menu overlays every in-file layout and reports tab changes through onTab.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosEntitlements
import com.zenlelix.pos.next.core.webpos.WebPosProduct
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebReceiptHistory

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

@Composable
fun NativeMainTabScreen(
    tab: String,
    client: WebPosClient,
    session: WebPosSession,
    products: List<WebPosProduct>,
    onTab: (String) -> Unit,
    onSessionChanged: (WebPosSession) -> Unit = {},
    entitlements: WebPosEntitlements? = null,
    moreInitialPage: String = "hub",
    allowApkInstall: Boolean = false,
) {
    val role = session.role
    // A tab the role may not see always opens the More hub at "hub", ignoring moreInitialPage, so
    // a hidden tab never renders.
    if (!nativeTabVisible(role, tab)) {
        NativeMoreScreen(client, session, products, onTab, onSessionChanged, entitlements, "hub", allowApkInstall)
        return
    }
    if (tab == "settings") {
        NativeSettingsHubScreen(client, session, onTab, entitlements)
        return
    }
    if (tab == "report") {
        NativeSalesListScreen(client, session, onTab)
        return
    }
    if (tab == "history") {
        NativeMoreScreen(client, session, products, onTab, onSessionChanged, entitlements, moreInitialPage, allowApkInstall)
        return
    }
    if (tab == "stock") {
        NativeCatalogManagementScreen(client, session, products, onTab)
        return
    }
    // Keying on session.id and tab drops the loaded page, page number and error whenever the
    // session or tab changes, so one session's bills never show under another.
    var history by remember(session.id, tab) { mutableStateOf<WebReceiptHistory?>(null) }
    var page by remember(session.id, tab) { mutableStateOf(1) }
    // Loading starts true only for the tabs that fetch, so those show a spinner on the first frame
    // rather than the empty message.
    var loading by remember(session.id, tab) { mutableStateOf(tab == "history" || tab == "report") }
    var error by remember(session.id, tab) { mutableStateOf<String?>(null) }
    // Re-runs whenever page changes, so the paging buttons only need to change page to trigger a
    // fetch; a key change cancels the running fetch.
    LaunchedEffect(client, session.id, tab, page) {
        if (tab != "history" && tab != "report") return@LaunchedEffect
        try {
            loading = true
            // Fetches 40 bills per page for the current page with an empty search string.
            history = client.receiptHistory(session, "", page = page, pageSize = 40)
            error = null
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any other failure keeps the previous history but shows a fixed message; the error
            // branch is checked before the list, so the list stays hidden until a later fetch
            // succeeds.
            error = "ไม่สามารถโหลดข้อมูลจาก POS Web ได้ กรุณาตรวจสอบสิทธิ์และเครือข่าย"
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner never stays on after
            // a fetch ends.
            loading = false
        }
    }
    val title = when (tab) {
        "history" -> "รายการ"
        "report" -> "รายการขาย"
        "stock" -> "ข้อมูลสินค้า"
        else -> "ข้อมูลระบบ"
    }
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
        Box(Modifier.fillMaxSize()) {
            // The 112dp bottom padding keeps content clear of the bottom menu, which is drawn over
            // this column in the same Box.
            Column(Modifier.fillMaxSize().statusBarsPadding().padding(start = 17.dp, top = 15.dp, end = 17.dp, bottom = 112.dp)) {
                Text(title, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF172B4E))
                Text(session.branchName + " · " + session.deviceCode, fontSize = 12.sp, color = Color(0xFF71849B))
                if (tab == "history") {
                    Text(
                        "รายการขายสำเร็จทั้งโหมดกลับบ้านและนั่งโต๊ะ • ย้อนหลัง 30 วัน",
                        fontSize = 11.sp,
                        color = Color(0xFF71849B),
                    )
                }
                Spacer(Modifier.height(20.dp))
                if (loading) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Color(0xFF176DED))
                    }
                } else if (error != null) {
                    Text(error ?: "", color = Color(0xFFAD4450))
                } else if (tab == "history" || tab == "report") {
                    // With no history loaded yet, records is empty and the empty-state text shows.
                    val records = history?.records.orEmpty()
                    if (records.isEmpty()) {
                        Text("ไม่มีรายการในช่วงประวัติที่โหลด", color = Color(0xFF71849B))
                    } else {
                        Text(
                            "ทั้งหมด ${history?.total ?: records.size} บิล",
                            color = Color(0xFF657A96),
                            fontSize = 12.sp,
                            modifier = Modifier.padding(bottom = 10.dp),
                        )
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Rows are keyed by orderId; Compose rejects duplicate keys within one
                            // list, so each bill on a page needs a distinct orderId.
                            items(records, key = { it.orderId }) { item ->
                                val channel = saleChannelDisplay(item.receipt.orderTypeLabel, item.receipt.tableName)
                                val channelLabel = channel.label
                                // Uses the same case-insensitive "void" test as
                                // receiptStatusLabel, so the status colour always matches its
                                // label.
                                val voided = item.status.contains("void", ignoreCase = true)
                                Surface(shape = RoundedCornerShape(18.dp), color = Color.White) {
                                    Row(Modifier.fillMaxWidth().padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Column(Modifier.weight(1f)) {
                                            Text(item.orderNo, fontWeight = FontWeight.Bold)
                                            // The formatter carries its own zone, which lets it
                                            // format an Instant directly.
                                            Text(receiptTime.format(Instant.ofEpochMilli(item.createdAtMs)), fontSize = 12.sp, color = Color(0xFF71849B))
                                            Spacer(Modifier.height(5.dp))
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Surface(
                                                    shape = RoundedCornerShape(999.dp),
                                                    color = channel.color.copy(alpha = 0.14f),
                                                ) {
                                                    Text(
                                                        channelLabel,
                                                        modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
                                                        color = channel.color,
                                                        fontSize = 10.sp,
                                                        fontWeight = FontWeight.Bold,
                                                    )
                                                }
                                                Spacer(Modifier.width(7.dp))
                                                Text(
                                                    receiptStatusLabel(item.status),
                                                    color = if (voided) Color(0xFFAD4450) else Color(0xFF15803D),
                                                    fontSize = 11.sp,
                                                )
                                            }
                                        }
                                        Text("฿" + item.receipt.total.money(), fontWeight = FontWeight.ExtraBold, color = Color(0xFF176DED))
                                    }
                                }
                            }
                            // The paging row appears only when the server reports more than one
                            // page; a missing page count is treated as a single page.
                            if ((history?.totalPages ?: 1) > 1) {
                                item {
                                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                        // Disabled on page 1, and the guard also stops the page
                                        // going below 1.
                                        OutlinedButton(onClick = { if (page > 1) page -= 1 }, enabled = page > 1) {
                                            PreviousPageLabel()
                                        }
                                        Text(
                                            "$page/${history?.totalPages ?: page}",
                                            color = Color(0xFF677A95),
                                            fontSize = 12.sp,
                                        )
                                        // Enabled while page is below totalPages; e.g. with 3
                                        // pages, page 3 shows "3/3" and disables this button.
                                        // Without a page count it compares page with itself and
                                        // stays disabled.
                                        OutlinedButton(onClick = { page += 1 }, enabled = page < (history?.totalPages ?: page)) {
                                            NextPageLabel()
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (tab == "stock") {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                        // Builds the row content once per product list; each row then gets its
                        // index and is keyed by product id.
                        val content = NativeMainTabItemContent(products)
                        items(products.size, key = { products[it].id }) { index -> content(this, index) }
                    }
                } else {
                    Surface(shape = RoundedCornerShape(18.dp), color = Color.White) {
                        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text("ร้าน: ${session.storeName}")
                            Text("สาขา: ${session.branchName}")
                            Text("เครื่องขาย: ${session.deviceCode}")
                            Text("พนักงาน: ${session.cashierName}")
                            Text("การตั้งค่าร้านและการชำระเงินใช้ฐานข้อมูลร่วมกับ ZenleLix Web", color = Color(0xFF71849B), fontSize = 12.sp)
                        }
                    }
                }
            }
            // Drawn last inside the Box, so it sits above the column at the bottom edge.
            HomeBottomMenu(Modifier.align(Alignment.BottomCenter), tab, onTab)
        }
    }
}

/** A product's name and category, then its price. */
@Composable
internal fun NativeMainTabProductContent(product: WebPosProduct) {
    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(product.name, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(product.category, color = Color(0xFF71849B), fontSize = 11.sp)
        }
        Text(product.price.money(), fontWeight = FontWeight.Bold, color = Color(0xFF176DED))
    }
}

/**
 * DateTimeFormatter cannot format an Instant without a zone, so the zone is fixed here; every
 * receipt time is shown as day/month/year and 24-hour time in that zone.
 */
private val receiptTime = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(bangkok)

/**
 * Formats satang amounts through bahtText; the bill rows add their own baht sign, while product
 * prices are shown without one.
 */
private fun Satang.money(): String = bahtText()

/** A bill's channel chip: dine-in bills name their table, in green; others in blue. */
private class SaleChannelDisplay(val label: String, val color: Color)

/**
 * A blank or null table keeps the order-type label as it is. Otherwise blank parts are dropped
 * before joining, e.g. label "Dine in" with table "5" gives "Dine in · โต๊ะ 5", and a blank label
 * gives just "โต๊ะ 5".
 */
private fun saleChannelDisplay(orderTypeLabel: String, tableName: String?): SaleChannelDisplay =
    if (tableName.isNullOrBlank()) SaleChannelDisplay(orderTypeLabel, Color(0xFF176DED))
    else SaleChannelDisplay(listOf(orderTypeLabel, "โต๊ะ $tableName").filter { it.isNotBlank() }.joinToString(" · "), Color(0xFF15803D))

/**
 * The order of checks matters: any status containing "void" wins first, "completed" matches in any
 * case, and any other status is shown unchanged.
 */
private fun receiptStatusLabel(status: String): String = when {
    status.contains("void", ignoreCase = true) -> "ยกเลิกแล้ว"
    status.equals("completed", ignoreCase = true) -> "สำเร็จ"
    else -> status
}

/**
 * Content for the previous-page button, placed in the button's row scope.
 */
@Composable
private fun RowScope.PreviousPageLabel() = `ComposableSingletons$NativeMainTabScreenKt`.`lambda$-2013929790`(this)

/**
 * Content for the next-page button, placed in the button's row scope.
 */
@Composable
private fun RowScope.NextPageLabel() = `ComposableSingletons$NativeMainTabScreenKt`.`lambda$1710297273`(this)
