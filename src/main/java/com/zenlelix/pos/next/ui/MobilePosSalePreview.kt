/*
 * Builds the takeaway sale screen in Compose, plus helpers for its product cards, photos, cart
 * writes, order lines and cash keypad. The product grid is filtered by category chip and search
 * text. Taps edit a cart of product ids to quantities, with options and prices stored per product
 * id. Every cart edit goes through changeCart: while a held bill is open, it writes the hold on
 * the IO dispatcher under the shared heldIoBusy flag before the cart changes. Amounts are Long
 * satang, running subtotal → discount → total into the cash and transfer sheets, where sell
 * snapshots the lines and hands them to saveLiveSale. Without a live client or session, each
 * action that needs the store opens the in-development dialog.
 */
package com.zenlelix.pos.next.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.R
import com.zenlelix.pos.next.core.offline.DemoReceiptLine
import com.zenlelix.pos.next.core.offline.DemoSaleReceipt
import com.zenlelix.pos.next.core.pos.CashTenderInput
import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.NativeHeldBillStore
import com.zenlelix.pos.next.core.webpos.NativeMenuSelection
import com.zenlelix.pos.next.core.webpos.NativeProductOptionConfig
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosProduct
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebReceiptHistoryRecord
import com.zenlelix.pos.next.printing.DemoReceiptPrinter
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Text colours for main and secondary text; they are internal so other files of the module can use
 * the same palette.
 */
internal val saleInk = Color(0xFF172B4E)
internal val saleMuted = Color(0xFF71849B)
private val saleBlue = Color(0xFF176DED)
/**
 * Accent palette for product markers; demoMenuItem picks an entry by the category's hash, so all
 * products of one category share a colour.
 */
private val saleAccents = listOf(Color(0xFF176DED), Color(0xFF1B9B51), Color(0xFFE08A1E), Color(0xFF9B51E0), Color(0xFFE34D58))
/**
 * Sentinel chip value: when it is the selected category, the category test in `shown` passes for
 * every product.
 */
private const val allCategories = "ทั้งหมด"

/** Satang as baht with two decimals and US separators: 6500 gives "65.00". */
internal fun Long.amount(): String = salesMoneyText(this)

/** A branch product as the sale grid and cart show it: its first letter on a colour of its category, or its photo. */
internal fun demoMenuItem(product: WebPosProduct): DemoMenuItem = DemoMenuItem(
    id = product.id,
    name = product.name,
    category = product.category.ifBlank { "อื่น ๆ" },
    price = product.price.value,
    marker = product.name.take(1),
    accent = saleAccents[Math.floorMod(product.category.hashCode(), saleAccents.size)],
    imageUrl = product.imageUrl,
)

/**
 * Writes the cart into the held bill `active` and returns the session's drafts as they stand
 * afterwards. Any throwable from the store becomes a failure, so changeCart can report it without
 * crashing.
 */
private fun saveCart(
    next: Map<String, Int>,
    holdStore: NativeHeldBillStore,
    session: WebPosSession,
    active: String,
    discount: PosDiscount,
): Result<List<NativeHeldBillStore.Draft>> {
    return try {
        // An empty cart deletes the held bill instead of storing an empty one; otherwise the
        // quantities and the discount's kind and input replace what was held.
        if (next.isEmpty()) holdStore.remove(session, active) else holdStore.update(session, active, next, discount.kind, discount.input)
        // The list is read again after the write, so the caller gets the drafts including this
        // change.
        Result.success(holdStore.all(session))
    } catch (error: Throwable) { Result.failure(error) }
}

private suspend fun loadArtwork(imageUrl: String): Bitmap? = loadProductBitmap(imageUrl)

/** A product photo over HTTPS, decoded off the main thread; null when it can't be had. */
internal suspend fun loadProductBitmap(imageUrl: String): Bitmap? = withContext(Dispatchers.IO) {
    // Any failure becomes null through getOrNull: a malformed URL, the HTTPS check, a network
    // error, a timeout or a decode problem.
    runCatching {
        val url = URL(imageUrl)
        // A non-HTTPS URL fails the require with IllegalArgumentException, which runCatching turns
        // into a null bitmap.
        require(url.protocol == "https")
        val connection = url.openConnection() as HttpURLConnection
        // Connect and read each give up after 8,000 ms, so a stalled server yields null instead of
        // a hanging load.
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        try {
            // The whole body is read before decoding, so the connection always ends cleanly.
            val bytes = connection.inputStream.use { it.readBytes() }
            // decodeByteArray returns null for bytes it can't decode, so a broken image also ends
            // as null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } finally {
            // In finally, so the connection is released whether reading and decoding succeeded or
            // threw.
            connection.disconnect()
        }
    }.getOrNull()
}

/** The product's photo once it has loaded, and its marker letter until then or without one. */
@Composable
internal fun ProductArtwork(item: DemoMenuItem, fontSize: TextUnit, modifier: Modifier = Modifier) {
    // produceState restarts its producer when imageUrl changes; the state keeps the previous
    // bitmap until the new load finishes, and a null URL sets it to null.
    val artwork by produceState<Bitmap?>(null, item.imageUrl) { value = item.imageUrl?.let { loadArtwork(it) } }
    Box(modifier, contentAlignment = Alignment.Center) {
        val bitmap = artwork
        if (bitmap != null) {
            // Crop fills the whole box and cuts the picture's overflow instead of letterboxing it.
            Image(bitmap.asImageBitmap(), "รูปสินค้า ${item.name}", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // Shown while loading, on failure and for products without a photo.
            Text(item.marker, color = item.accent, fontSize = fontSize, fontWeight = FontWeight.ExtraBold)
        }
    }
}

/**
 * A round 27 dp tappable label; clip comes before clickable, so the ripple and the touch area
 * follow the circle.
 */
@Composable
internal fun CartQuantityButton(text: String, onClick: () -> Unit) {
    Box(
        Modifier.size(27.dp).clip(CircleShape).background(Color.White).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = saleBlue, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** One product of the sale grid: a tap adds it (through its options), the details link opens them. */
@Composable
fun DemoProductCard(item: DemoMenuItem, quantity: Int, onAdd: () -> Unit, onOptions: () -> Unit) {
    // Modifier order matters here: shadow, then clip to the same shape, then the click, then
    // padding inside it. The whole rounded card, padding included, takes the tap that adds the
    // product.
    Column(
        Modifier.fillMaxWidth().shadow(2.dp, RoundedCornerShape(16.dp)).clip(RoundedCornerShape(16.dp))
            .background(Color.White).clickable(onClick = onAdd).padding(8.dp),
    ) {
        // The photo area has a fixed 58 dp height and a pale tint of the category accent (14%
        // alpha) behind the photo or letter.
        Box(Modifier.fillMaxWidth().height(58.dp).clip(RoundedCornerShape(12.dp)).background(item.accent.copy(alpha = 0.14f))) {
            ProductArtwork(item, 26.sp, Modifier.fillMaxSize())
            // The quantity badge appears only when the product is already in the cart.
            if (quantity > 0) {
                Text(
                    quantity.toString(),
                    Modifier.align(Alignment.TopEnd).padding(4.dp).background(saleBlue, CircleShape).padding(horizontal = 7.dp, vertical = 1.dp),
                    color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
        Text(item.name, Modifier.padding(top = 5.dp), color = saleInk, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // item.price is satang, so a price of 6500 reads "฿65.00".
            Text("฿${item.price.amount()}", Modifier.weight(1f), color = saleBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // This link has its own clickable, so a tap on it opens the options instead of
            // reaching the card's add handler.
            Text("รายละเอียด", Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onOptions).padding(2.dp), color = saleMuted, fontSize = 10.sp)
        }
    }
}

/**
 * Sets the cart to [next]; while a held bill is open the hold is rewritten first, and the cart
 * changes only once it is stored. Options and prices of products that leave the cart go with them.
 */
internal fun changeCart(
    next: Map<String, Int>,
    cart: SnapshotStateMap<String, Int>,
    session: WebPosSession?,
    scope: CoroutineScope,
    configuredSelections: SnapshotStateMap<String, NativeMenuSelection>,
    activeHeldId: MutableState<String?>,
    heldIoBusy: MutableState<Boolean>,
    discount: MutableState<PosDiscount>,
    holdStore: NativeHeldBillStore,
    notice: MutableState<String?>,
    heldDrafts: MutableState<List<NativeHeldBillStore.Draft>>,
    configuredPrices: SnapshotStateMap<String, Long>,
) {
    // While a held-bill write is in flight, new cart changes are dropped, not queued.
    if (heldIoBusy.value) return
    // apply drops products absent from next together with their option choice and configured
    // price, then writes every quantity in next. Example: cart {a:2, b:1} and next {a:3} leaves
    // {a:3}, and b's options and price are gone.
    val apply = {
        (cart.keys - next.keys).forEach { id -> cart.remove(id); configuredSelections.remove(id); configuredPrices.remove(id) }
        cart.putAll(next)
    }
    val heldId = activeHeldId.value
    // In the preview, or with no held bill open, the cart changes at once and nothing is stored.
    if (session == null || heldId == null) return apply()
    // The flag is raised before launching, so a second call in the same frame already returns at
    // the busy check.
    heldIoBusy.value = true
    scope.launch {
        // The store write runs on the IO dispatcher. The discount is read when the coroutine
        // reaches this line, and saveCart stores it along with the quantities.
        withContext(Dispatchers.IO) { saveCart(next, holdStore, session, heldId, discount.value) }
            .onSuccess { drafts ->
                apply()
                // The held-bill list is replaced with the fresh one from the store, so the count
                // on the held-bills button follows the write.
                heldDrafts.value = drafts
                // An emptied held bill is deleted, so the cart is no longer one.
                if (next.isEmpty()) activeHeldId.value = null
            }
            .onFailure { notice.value = "บันทึกบิลพักไม่ได้ กรุณาลองอีกครั้ง" }
        // Cleared after both success and failure, which unblocks the next cart change.
        heldIoBusy.value = false
    }
}

/** One more of the product, straight into the cart. */
internal fun add(
    cart: SnapshotStateMap<String, Int>,
    session: WebPosSession?,
    scope: CoroutineScope,
    configuredSelections: SnapshotStateMap<String, NativeMenuSelection>,
    activeHeldId: MutableState<String?>,
    heldIoBusy: MutableState<Boolean>,
    discount: MutableState<PosDiscount>,
    holdStore: NativeHeldBillStore,
    notice: MutableState<String?>,
    heldDrafts: MutableState<List<NativeHeldBillStore.Draft>>,
    configuredPrices: SnapshotStateMap<String, Long>,
    productId: String,
) = changeCart(
    cart + (productId to (cart[productId] ?: 0) + 1), cart, session, scope, configuredSelections,
    activeHeldId, heldIoBusy, discount, holdStore, notice, heldDrafts, configuredPrices,
)

/**
 * The takeaway sale screen: the branch's products by category and search, the cart with its
 * options and discount, held bills, cancelling an unsent cart with an approver's PIN, cash payment,
 * the branch's receipts and the cash drawer. Without a live session (the preview) products go
 * straight into the cart and what needs the store says it is not connected.
 */
@Composable
fun MobilePosSalePreview(
    mode: MockSaleMode,
    shopName: String,
    deviceName: String,
    onLogout: () -> Unit,
    liveClient: WebPosClient? = null,
    liveSession: WebPosSession? = null,
    liveProducts: List<WebPosProduct>? = null,
    liveJournal: LiveSaleJournal? = null,
    takeaway: TakeawayWorkspace = remember { TakeawayWorkspace() },
    onChangeMode: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The fixed slot contents passed below (placeholders, labels, dialog texts) come from this
    // object's properties.
    val singletons = ComposableSingletonsMobilePosSalePreview
    // Built once per composition from the context, and shared by every held-bill read and write on
    // this screen.
    val holdStore = remember { NativeHeldBillStore(context) }
    // Recomputed only when a different product list instance arrives; a null list gives an empty
    // grid.
    val items = remember(liveProducts) { liveProducts.orEmpty().map(::demoMenuItem) }
    // The all-categories chip comes first, then each category once, in the order its first product
    // appears.
    val categories = remember(items) { listOf(allCategories) + items.map { it.category }.distinct() }
    val category = remember { mutableStateOf(allCategories) }
    val search = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf<String?>(null) }
    val heldDrafts = remember { mutableStateOf<List<NativeHeldBillStore.Draft>>(emptyList()) }
    // One flag guards every held-bill write: cart changes, holding, discount saves and restoring a
    // held bill.
    val heldIoBusy = remember { mutableStateOf(false) }
    val showHeldBills = remember { mutableStateOf(false) }
    val optionConfigs = remember { mutableStateOf<Map<String, NativeProductOptionConfig>>(emptyMap()) }
    val optionsLoading = remember { mutableStateOf(false) }
    val optionLoadError = remember { mutableStateOf(false) }
    val editingProductId = remember { mutableStateOf<String?>(null) }
    val showDiscount = remember { mutableStateOf(false) }
    val showCancelBillConfirm = remember { mutableStateOf(false) }
    // Cancelling has two steps under showCancelBillConfirm: the confirmation dialog while this is
    // false, then the PIN dialog once it is true.
    val cancelPinRequested = remember { mutableStateOf(false) }
    val showScan = remember { mutableStateOf(false) }
    val showInDevelopment = remember { mutableStateOf(false) }
    val receipt = remember { mutableStateOf<DemoSaleReceipt?>(null) }
    // Tells the receipt sheet's dismiss handler to reopen the receipt history.
    val receiptFromHistory = remember { mutableStateOf(false) }
    val showReceipts = remember { mutableStateOf(false) }
    val historyRecords = remember { mutableStateOf<List<WebReceiptHistoryRecord>>(emptyList()) }
    val historyQuery = remember { mutableStateOf("") }
    val historyLoading = remember { mutableStateOf(false) }
    val historyError = remember { mutableStateOf<String?>(null) }
    // The count the server reports for the query, which can be larger than the records held in
    // historyRecords.
    val historyTotal = remember { mutableStateOf(0) }
    // Stays false until the status check for the session says the drawer is visible, and stays
    // false if that check fails.
    val drawerAvailable = remember { mutableStateOf(false) }
    val drawerOpening = remember { mutableStateOf(false) }
    val printNoticeBusy = remember { mutableStateOf(false) }
    // The cart and the other sale state live in the workspace, so a caller that passes its own
    // workspace keeps them when this screen leaves the composition.
    val cart = takeaway.cart

    // Both filters must pass. The search is trimmed and matched as a case-insensitive substring of
    // the name, so " lat " matches "Latte", and a blank search matches all.
    val shown = items.filter { item ->
        (category.value == allCategories || item.category == category.value) &&
            (search.value.isBlank() || item.name.contains(search.value.trim(), ignoreCase = true))
    }
    // A line with options sells at their price and shows them after its name.
    val cartLines = cart.keys.mapNotNull { id -> items.firstOrNull { it.id == id }?.let { it.copy(price = takeaway.configuredPrices[id] ?: it.price) } }
    // Display copies for the cart sheet only; the options text is added only when both the
    // product's config and its selection are known. cartLines keep the plain name for saleLines.
    val cartItems = cartLines.map { item ->
        val options = optionConfigs.value[item.id]?.let { takeaway.configuredSelections[item.id]?.receiptDescription(it) }.orEmpty()
        if (options.isBlank()) item else item.copy(name = "${item.name} ($options)")
    }
    // Quantity times the line's price, configured price included; for example two at 6500 plus one
    // at 3000 gives 16000.
    val subtotal = cartLines.sumOf { it.price * (cart[it.id] ?: 0) }
    // The discount value works out its satang amount from the current subtotal, so it follows cart
    // edits.
    val discountAmount = takeaway.discount.value.amount(subtotal)
    val total = subtotal - discountAmount
    // Every cart edit from the sheet and the options dialog uses this, so the held-bill rules in
    // changeCart apply to all of them.
    val cartChange = { next: Map<String, Int> ->
        changeCart(next, cart, liveSession, scope, takeaway.configuredSelections, takeaway.activeHeldId, heldIoBusy, takeaway.discount, holdStore, notice, heldDrafts, takeaway.configuredPrices)
    }

    // Keyed on the session id, so it runs again after a change of session and does nothing in the
    // preview. Held bills load first, then the drawer status; any failure of the status call
    // leaves the drawer button hidden.
    LaunchedEffect(liveSession?.id) {
        val session = liveSession ?: return@LaunchedEffect
        loadHeldBills(holdStore, session).onSuccess { heldDrafts.value = it }.onFailure { notice.value = "อ่านบิลพักในเครื่องไม่ได้" }
        drawerAvailable.value = liveClient?.let { client -> runCatching { client.cashDrawerStatus(session).visible }.getOrNull() } ?: false
    }
    // Options are loaded once per session and product list; a tap waits for them.
    LaunchedEffect(liveSession?.id, items.map { it.id }) {
        val client = liveClient ?: return@LaunchedEffect
        val session = liveSession ?: return@LaunchedEffect
        // No products means nothing to configure, so no request is made.
        if (items.isEmpty()) return@LaunchedEffect
        loadOptionConfigs(client, session, items.map { it.id }, optionConfigs, optionsLoading, optionLoadError)
    }

    // Marks the sale as saving and clears the old error before launching, so the pay buttons
    // disable in the next frame.
    fun sell(client: WebPosClient, session: WebPosSession, journal: LiveSaleJournal, received: Satang) {
        takeaway.saving.value = true
        takeaway.saveError.value = null
        takeaway.paymentFeedback.value = "saving"
        // The order lines are taken at the tap, so cart edits made while the save runs don't
        // change what is sent; total is also the value from this composition.
        val snapshot = saleLines(cartLines, cart, takeaway.configuredSelections, optionConfigs.value)
        scope.launch {
            saveLiveSale(
                client, session, snapshot, takeaway.activeBillId.value, total, received, cart, takeaway.configuredSelections,
                takeaway.configuredPrices, journal, takeaway.paymentFeedback, takeaway.activeHeldId, holdStore, notice, heldDrafts,
                takeaway.discount, takeaway.activeBillId, takeaway.showCart, takeaway.showMethods, takeaway.payment, receipt,
                receiptFromHistory, takeaway.saveError, takeaway.saving,
            )
        }
    }

    // Without a client or session this returns at once and the history keeps what it showed.
    fun loadHistory() {
        val client = liveClient ?: return
        val session = liveSession ?: return
        historyLoading.value = true
        historyError.value = null
        scope.launch {
            try {
                // Today is taken in the bangkok zone, so the window follows that calendar, not the
                // device's zone.
                val today = LocalDate.now(bangkok)
                // From today minus 29 days up to today, that is 30 calendar days counting today,
                // filtered by the trimmed query.
                val page = client.receiptHistory(session, historyQuery.value.trim(), today.minusDays(29), today)
                historyRecords.value = page.records
                historyTotal.value = page.total
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                historyError.value = "โหลดประวัติใบเสร็จไม่สำเร็จ กรุณาตรวจสอบอินเทอร์เน็ต"
            } finally {
                // Runs on every outcome, cancellation included, so the loading indicator never
                // stays on.
                historyLoading.value = false
            }
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onChangeMode) { Image(painterResource(R.drawable.ic_nav_select_mode), "เลือกโหมด", Modifier.size(22.dp)) }
            Column(Modifier.weight(1f)) {
                Text(mode.title, color = saleInk, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Text("$shopName • $deviceName", color = saleMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            TextButton(onLogout) { Image(painterResource(R.drawable.ic_nav_logout), "ออกจากระบบ", Modifier.size(20.dp)) }
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The label carries the number of held bills currently listed.
            SaleAction("บิลพัก (${heldDrafts.value.size})") {
                // Without a live session the button opens the in-development dialog instead of the
                // list.
                if (liveSession == null) showInDevelopment.value = true else showHeldBills.value = true
            }
            SaleAction("ใบเสร็จ") {
                // Each opening of the receipt history starts a fresh load with the current query.
                if (liveSession == null) showInDevelopment.value = true else { showReceipts.value = true; loadHistory() }
            }
            // Shown only when the drawer status said visible and a live client and session exist.
            if (drawerAvailable.value && liveClient != null && liveSession != null) {
                SaleAction(if (drawerOpening.value) "กำลังเปิดลิ้นชัก..." else "เปิดลิ้นชัก") {
                    // Repeated taps while a drawer request runs do nothing. drawerOpening is
                    // passed to openCashDrawerAndNotify along with the notice and availability
                    // states.
                    if (!drawerOpening.value) {
                        drawerOpening.value = true
                        scope.launch { openCashDrawerAndNotify(liveClient, liveSession, notice, drawerAvailable, drawerOpening) }
                    }
                }
            }
        }
        // A single message banner; tapping it clears the notice.
        notice.value?.let { message ->
            Surface(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clickable { notice.value = null },
                shape = RoundedCornerShape(12.dp), color = Color(0xFFEAF3FF),
            ) { Text(message, Modifier.padding(10.dp), color = saleInk, fontSize = 12.sp) }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = search.value,
                onValueChange = { search.value = it },
                modifier = Modifier.weight(1f),
                placeholder = singletons.searchPlaceholder,
                leadingIcon = singletons.searchIcon,
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
            // The scan button only opens an information dialog.
            TextButton({ showScan.value = true }) { Text("สแกน", color = saleBlue, fontWeight = FontWeight.Bold) }
        }
        LazyRow(Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // The chip content is built once per composition and called for each index.
            val chip = MobilePosSaleCategoryChip(categories, category)
            items(categories.size) { index -> chip(this, index) }
        }
        LazyVerticalGrid(
            GridCells.Adaptive(100.dp),
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // The grid is filled only with a live session; in the preview it stays empty.
            if (liveSession != null) {
                val content = MobilePosSaleGridItemContent(
                    shown, cart, liveSession, takeaway.activeHeldId, heldIoBusy, takeaway.discount, scope, holdStore, heldDrafts,
                    takeaway.configuredSelections, takeaway.configuredPrices, optionConfigs, liveProducts.orEmpty(), optionsLoading,
                    optionLoadError, editingProductId, notice,
                )
                // Items are keyed by product id, so a card's remembered state, such as its loaded
                // photo, follows its product when filtering changes the positions.
                items(shown.size, key = MobilePosSaleGridKey({ it.id }, shown), contentType = MobilePosSaleGridContentType(MobilePosSaleGridNullContentType, shown)) { index ->
                    content(this, index)
                }
            }
        }
        Button(
            onClick = { takeaway.showCart.value = true },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).height(50.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = saleBlue),
        ) {
            // Counts units, not lines: {a:2, b:1} shows 3.
            Text("ตะกร้า ${cart.values.sum()} ชิ้น", Modifier.weight(1f), fontWeight = FontWeight.Bold)
            // The total after the discount, the same amount the payment sheets ask for.
            Text("฿${total.amount()}", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        }
    }

    if (takeaway.showCart.value) {
        ModalBottomSheet(
            onDismissRequest = { takeaway.showCart.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Color(0xFFF7FAFF),
            dragHandle = singletons.cartSheetDragHandle,
        ) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 14.dp, vertical = 6.dp)) {
                Text("ตะกร้าสินค้า", color = saleInk, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                LazyColumn(Modifier.heightIn(max = 300.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The empty-cart text is an extra list item shown above the (then empty) rows.
                    if (cartItems.isEmpty()) item(content = singletons.emptyCartText)
                    // Delete, minus and plus all build a new map and go through cartChange, so
                    // each respects an open held bill and the busy flag.
                    val row = CartItemRow(
                        cartItems, cart, emptyMap(),
                        onDelete = { cartChange(cart - it.id) },
                        onRemove = { item -> val left = (cart[item.id] ?: 0) - 1; cartChange(if (left > 0) cart + (item.id to left) else cart - item.id) },
                        onAdd = { item -> cartChange(cart + (item.id to (cart[item.id] ?: 0) + 1)) },
                    )
                    // Rows are keyed by product id, which is unique in the cart map.
                    items(cartItems.size, key = { cartItems[it].id }) { index -> row(this, index) }
                }
                Spacer(Modifier.height(10.dp))
                SaleTotalRow("รวม", "฿${subtotal.amount()}")
                // The discount dialog can't open for an empty cart or while a held-bill write is
                // running.
                Row(Modifier.fillMaxWidth().clickable(enabled = cart.isNotEmpty() && !heldIoBusy.value) { showDiscount.value = true }.padding(vertical = 3.dp)) {
                    Text(if (discountAmount > 0) "ส่วนลด" else "ใส่ส่วนลด", Modifier.weight(1f), color = saleBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("-฿${discountAmount.amount()}", color = saleBlue, fontSize = 13.sp)
                }
                // The amount to pay after the discount.
                SaleTotalRow("ยอดชำระ", "฿${total.amount()}", bold = true)
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = {
                            val session = liveSession
                            val journal = liveJournal
                            if (session == null || journal == null) showInDevelopment.value = true
                            else if (!heldIoBusy.value) {
                                // Raised before launching so other held-bill writes are blocked.
                                // HoldBillAction receives a copy of the cart taken at the tap,
                                // plus the states it updates, including this flag.
                                heldIoBusy.value = true
                                scope.launch {
                                    HoldBillAction(
                                        journal, session, takeaway.activeBillId.value, takeaway.activeHeldId.value, holdStore, cart.toMap(),
                                        takeaway.discount.value, cart, takeaway.discount, takeaway.activeHeldId, takeaway.activeBillId, heldDrafts,
                                        takeaway.showCart, notice, heldIoBusy,
                                    ).run()
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = cart.isNotEmpty() && !heldIoBusy.value,
                    ) { Text("พักบิล") }
                    // Each opening starts at the confirmation step with no old error shown; the
                    // button is disabled while a save or cancellation runs.
                    OutlinedButton(
                        onClick = { showCancelBillConfirm.value = true; cancelPinRequested.value = false; takeaway.saveError.value = null },
                        modifier = Modifier.weight(1f),
                        enabled = cart.isNotEmpty() && !takeaway.saving.value,
                    ) { Text("ยกเลิกบิล", color = Color(0xFFE34D58)) }
                }
                // Payment needs a positive total, so a cart discounted to zero can't be paid; it
                // is also blocked during held-bill writes.
                Button(
                    onClick = { takeaway.showCart.value = false; takeaway.showMethods.value = true },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).height(50.dp),
                    enabled = cart.isNotEmpty() && total > 0 && !heldIoBusy.value,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = saleBlue),
                ) { Text("ชำระเงิน ฿${total.amount()}", fontWeight = FontWeight.Bold) }
            }
        }
    }

    // The chosen method is kept in the workspace, so reopening this sheet shows the previous
    // choice.
    if (takeaway.showMethods.value) {
        ModalBottomSheet(
            onDismissRequest = { takeaway.showMethods.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Color(0xFFF7FAFF),
            dragHandle = singletons.sheetDragHandle,
        ) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 14.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                Text("เลือกวิธีชำระเงิน", color = saleInk, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Text("ยอดชำระ ฿${total.amount()}", color = saleBlue, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                listOf(
                    Triple(PreviewPayment.Cash, "เงินสด", R.drawable.ic_tender_cash_modern),
                    Triple(PreviewPayment.Transfer, "โอนเงิน", R.drawable.ic_tender_transfer_modern),
                ).forEach { (method, label, icon) ->
                    val selected = takeaway.selectedMethod.value == method
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(if (selected) Color(0xFFEAF3FF) else Color.White)
                            .clickable { takeaway.selectedMethod.value = method }.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(painterResource(icon), null, Modifier.size(30.dp))
                        Text(label, Modifier.weight(1f).padding(start = 10.dp), color = saleInk, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                        if (selected) Text("✓", color = saleBlue, fontWeight = FontWeight.Bold)
                    }
                }
                // Confirming hands the choice to payment, which opens the cash sheet or the
                // transfer screen below, with an empty cash input and no old error.
                Button(
                    onClick = {
                        takeaway.payment.value = takeaway.selectedMethod.value
                        takeaway.cashInput.value = ""
                        takeaway.saveError.value = null
                        takeaway.showMethods.value = false
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = saleBlue),
                    content = singletons.confirmPaymentButtonContent,
                )
            }
        }
    }

    // Both values are worked out from this composition's total and typed text; received is what
    // sell gets.
    if (takeaway.payment.value == PreviewPayment.Cash) {
        val due = Satang.of(total)
        val received = CashTenderInput.money(takeaway.cashInput.value)
        ModalBottomSheet(
            onDismissRequest = { if (!takeaway.saving.value) takeaway.payment.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Color(0xFFF7FAFF),
            dragHandle = singletons.sheetDragHandle,
        ) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 14.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                CashTenderKeypad(total, takeaway.cashInput.value) { takeaway.cashInput.value = it }
                takeaway.saveError.value?.let { Text(it, color = Color(0xFFB4233A), fontSize = 12.sp) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { takeaway.payment.value = null; takeaway.showCart.value = true },
                        modifier = Modifier.weight(1f).height(50.dp),
                        enabled = !takeaway.saving.value,
                        content = singletons.returnToCartLabel,
                    )
                    Button(
                        onClick = {
                            val client = liveClient
                            val session = liveSession
                            val journal = liveJournal
                            when {
                                // A tap while saving does nothing.
                                takeaway.saving.value -> Unit
                                client == null || session == null || journal == null -> showInDevelopment.value = true
                                // Underpaying shows the minimum instead of selling; for a total of
                                // 6500 that is "฿65.00".
                                !CashTenderInput.isSufficient(takeaway.cashInput.value, due) ->
                                    takeaway.saveError.value = "รับเงินไม่พอ ต้องรับอย่างน้อย ฿${total.amount()}"
                                else -> sell(client, session, journal, received)
                            }
                        },
                        modifier = Modifier.weight(1f).height(50.dp),
                        enabled = !takeaway.saving.value,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1B9B51)),
                    ) { Text(if (takeaway.saving.value) "กำลังบันทึก..." else "รับเงิน", fontWeight = FontWeight.Bold) }
                }
            }
        }
    }

    // With a live client, session and journal, a transfer confirmed as received is sold with the
    // received amount equal to the total.
    if (takeaway.payment.value == PreviewPayment.Transfer && liveClient != null && liveSession != null && liveJournal != null) {
        TransferQrCheckoutScreen(
            liveClient, liveSession, Satang.of(total), takeaway.saving.value, takeaway.saveError.value, printNoticeBusy.value,
            onPrintPaymentNotice = { qrDataUri, account ->
                printNoticeBusy.value = true
                scope.launch { queuePaymentNoticePrint(liveClient, liveSession, Satang.of(total), account, qrDataUri, takeaway.saveError, printNoticeBusy) }
            },
            onCancel = { takeaway.payment.value = null; takeaway.showCart.value = true },
            onConfirmReceived = { if (!takeaway.saving.value) sell(liveClient, liveSession, liveJournal, Satang.of(total)) },
        )
    } else if (takeaway.payment.value == PreviewPayment.Transfer) {
        AlertDialog(
            onDismissRequest = { takeaway.payment.value = null },
            title = singletons.transferPendingTitle,
            text = singletons.inDevelopmentText,
            confirmButton = { TextButton({ takeaway.payment.value = null; takeaway.showCart.value = true }, content = singletons.returnToCartLabel) },
            dismissButton = { TextButton({ takeaway.payment.value = null }, content = singletons.cancelLabel) },
        )
    }

    // Drawn last among the sheets, after the transfer screen, so in the same layer it sits above
    // the earlier sheets.
    PaymentFeedbackOverlay(takeaway.paymentFeedback.value)

    // The dialog needs both the product and its loaded option config; until the config is there
    // nothing opens and the id stays set.
    editingProductId.value?.let { id ->
        val product = liveProducts?.firstOrNull { it.id == id }
        val config = optionConfigs.value[id]
        if (product != null && config != null) {
            NativeMenuCustomizationDialog(product, config, onDismiss = { editingProductId.value = null }) { selection ->
                val price = selection.displayPrice(product, config)
                // A selection without a price leaves the dialog open and changes nothing.
                if (price != null) {
                    editingProductId.value = null
                    // Choice and price are stored per product id, before the cart changes. A
                    // second configured add replaces them for all units: two at option A plus one
                    // at option B leaves three units at B's price.
                    takeaway.configuredSelections[id] = selection
                    takeaway.configuredPrices[id] = price.value
                    // Adds the dialog's quantity to what is already in the cart.
                    cartChange(cart + (id to (cart[id] ?: 0) + selection.quantity))
                }
            }
        }
    }

    if (showDiscount.value) {
        // Without an open held bill, the discount applies at once. With one, saveHeldBill writes
        // it first, and a tap during another held-bill write is ignored and the dialog stays open.
        NativeDiscountDialog(subtotal, takeaway.discount.value, onDismiss = { showDiscount.value = false }) { next ->
            val session = liveSession
            val heldId = takeaway.activeHeldId.value
            if (session == null || heldId == null) {
                takeaway.discount.value = next
                showDiscount.value = false
            } else if (!heldIoBusy.value) {
                heldIoBusy.value = true
                scope.launch { saveHeldBill(next, holdStore, session, heldId, cart.toMap(), takeaway.discount, showDiscount, notice, heldIoBusy) }
            }
        }
    }

    // First step of cancelling; in the preview, confirming opens the in-development dialog instead
    // of the PIN step.
    if (showCancelBillConfirm.value && !cancelPinRequested.value) {
        AlertDialog(
            onDismissRequest = { showCancelBillConfirm.value = false },
            title = singletons.cancelBillTitle,
            text = singletons.cancelBillText,
            confirmButton = {
                TextButton({
                    if (liveClient == null || liveSession == null) { showCancelBillConfirm.value = false; showInDevelopment.value = true }
                    else cancelPinRequested.value = true
                }, content = singletons.confirmCancelBillLabel)
            },
            dismissButton = { TextButton({ showCancelBillConfirm.value = false }, content = singletons.backToCartLabel) },
        )
    }
    // Second step, live only. Dismissing it closes the whole cancel flow, since both steps share
    // showCancelBillConfirm.
    if (showCancelBillConfirm.value && cancelPinRequested.value && liveClient != null && liveSession != null) {
        NativeCancelBillPinDialog(
            title = "อนุมัติยกเลิกบิล",
            busy = takeaway.saving.value,
            error = takeaway.saveError.value,
            onDismiss = { showCancelBillConfirm.value = false },
            onApprove = { pin ->
                takeaway.saving.value = true
                takeaway.saveError.value = null
                scope.launch {
                    cancelTakeawayDraft(
                        liveClient, liveSession, takeaway.activeBillId.value, pin, cart, takeaway.configuredSelections, takeaway.configuredPrices,
                        liveJournal, takeaway.activeHeldId, holdStore, heldDrafts, takeaway.discount, takeaway.activeBillId, showCancelBillConfirm,
                        takeaway.showCart, notice, takeaway.saveError, takeaway.saving,
                    )
                }
            },
        )
    }

    if (showHeldBills.value && liveSession != null) {
        AlertDialog(
            onDismissRequest = { showHeldBills.value = false },
            title = { Text("บิลพัก", color = saleInk, fontWeight = FontWeight.ExtraBold) },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shown when no drafts are listed.
                    if (heldDrafts.value.isEmpty()) Text("ยังไม่มีบิลพัก", color = saleMuted)
                    heldDrafts.value.forEach { draft ->
                        Column(Modifier.fillMaxWidth().background(Color(0xFFF2F7FF), RoundedCornerShape(12.dp)).padding(10.dp)) {
                            // The bill is named by the first eight characters of its id, with the
                            // sum of its quantities.
                            Text("บิล ${draft.id.take(8)} · ${draft.items.values.sum()} ชิ้น", color = saleInk, fontWeight = FontWeight.Bold)
                            Text(historyTime(draft.savedAt), color = saleMuted, fontSize = 11.sp)
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                TextButton({
                                    // Restoring is blocked while any held-bill write is running,
                                    // and the flag is raised before launching.
                                    if (!heldIoBusy.value) {
                                        heldIoBusy.value = true
                                        scope.launch {
                                            restoreHeldBill(
                                                liveJournal, liveSession, draft, holdStore, cart, takeaway.discount, takeaway.activeBillId, takeaway.activeHeldId,
                                                heldDrafts, showHeldBills, takeaway.showCart, notice, heldIoBusy,
                                            )
                                        }
                                    }
                                }) { Text("เรียกบิล", color = saleBlue, fontWeight = FontWeight.Bold) }
                                TextButton({
                                    scope.launch {
                                        // The delete and the re-read of the list run on IO; the
                                        // result and the refreshed drafts come back together.
                                        val (removed, drafts) = withContext(Dispatchers.IO) { removeHeldBillAndListDrafts(holdStore, liveSession, draft.id) }
                                        // On success, deleting the bill the cart came from also
                                        // detaches the cart from it, so later edits no longer
                                        // write a hold.
                                        if (removed.isFailure) notice.value = "ลบบิลพักไม่สำเร็จ"
                                        else if (takeaway.activeHeldId.value == draft.id) takeaway.activeHeldId.value = null
                                        // A null list leaves the displayed drafts as they were.
                                        drafts?.let { heldDrafts.value = it }
                                    }
                                }) { Text("ลบบิลพัก", color = Color(0xFFE34D58)) }
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton({ showHeldBills.value = false }, content = singletons.closeButtonLabel) },
        )
    }

    if (showReceipts.value) {
        LiveReceiptHistorySheet(
            records = historyRecords.value,
            query = historyQuery.value,
            loading = historyLoading.value,
            error = historyError.value,
            totalRecords = historyTotal.value,
            onQueryChange = { historyQuery.value = it },
            onSearch = { loadHistory() },
            onOpen = { record -> showReceipts.value = false; receiptFromHistory.value = true; receipt.value = record.receipt },
            onDismiss = { showReceipts.value = false },
        )
    }

    receipt.value?.let { shownReceipt ->
        SavedDemoReceiptSheet(
            shownReceipt,
            onPrint = { runCatching { DemoReceiptPrinter.print(context, shownReceipt) }.onFailure { notice.value = "เปิดระบบพิมพ์หรือบันทึก PDF ไม่สำเร็จ" } },
            onDismiss = {
                receipt.value = null
                // A receipt opened from the history goes back to it.
                if (receiptFromHistory.value) showReceipts.value = true
            },
        )
    }

    // Scanning only shows this information dialog.
    if (showScan.value) {
        AlertDialog(
            onDismissRequest = { showScan.value = false },
            title = singletons.scanDialogTitle,
            text = singletons.scanDialogText,
            confirmButton = { TextButton({ showScan.value = false }, content = singletons.scanDialogOkLabel) },
        )
    }
    // Shared by every action that needs a live client, session or journal in the preview.
    if (showInDevelopment.value) {
        AlertDialog(
            onDismissRequest = { showInDevelopment.value = false },
            text = singletons.inDevelopmentText,
            confirmButton = { TextButton({ showInDevelopment.value = false }, content = singletons.inDevelopmentOkLabel) },
        )
    }
}

/** The cart as the order's lines: each at its price with options, their choice and their receipt text. */
internal fun saleLines(
    cartLines: List<DemoMenuItem>,
    cart: Map<String, Int>,
    configuredSelections: Map<String, NativeMenuSelection>,
    optionConfigs: Map<String, NativeProductOptionConfig>,
): List<DemoReceiptLine> = cartLines.map { item ->
    val selection = configuredSelections[item.id]
    // One line per cart line: quantity from the cart (0 if missing) and unit price from the line,
    // which already carries any configured price. Products without a selection get null line id,
    // choice JSON and notes.
    DemoReceiptLine(
        productId = item.id,
        name = item.name,
        quantity = cart[item.id] ?: 0,
        unitPrice = Satang.of(item.price),
        cartLineId = selection?.cartLineId,
        nativeChoiceJson = selection?.toJson()?.toString(),
        notes = selection?.let { chosen -> optionConfigs[item.id]?.let(chosen::receiptDescription) }?.takeIf { it.isNotBlank() },
    )
}

/** What a cash payment of [total] comes to, and the keys that type the cash received into [input]. */
@Composable
internal fun CashTenderKeypad(total: Long, input: String, onInput: (String) -> Unit) {
    // Both amounts are satang values worked out from the typed text at each composition.
    val due = Satang.of(total)
    val received = CashTenderInput.money(input)
    SaleTotalRow("ยอดชำระ", "฿${total.amount()}", bold = true)
    SaleTotalRow("รับเงิน", "฿${received.value.amount()}", bold = true)
    // Change is never negative: received 10000 against 6500 due shows 35.00; anything under the
    // due amount shows 0.00.
    SaleTotalRow("เงินทอน", "฿${(if (received >= due) received - due else Satang.ZERO).value.amount()}")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Sets the input to exactly the amount due.
        SaleKey("พอดี", Modifier.weight(1f)) { onInput(CashTenderInput.setToDue(due)) }
        listOf(100, 500, 1000).forEach { baht ->
            SaleKey("+$baht", Modifier.weight(1f)) {
                // If addAmount throws, the input stays as it was instead of crashing.
                runCatching { CashTenderInput.addAmount(input, baht) }.onSuccess(onInput)
            }
        }
    }
    // Key grid in four rows; the last row has two keys, so its keys come out wider.
    listOf(listOf("1", "2", "3", "⌫"), listOf("4", "5", "6", "C"), listOf("7", "8", "9", "00"), listOf(".", "0")).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Digits, the decimal point, ⌫ and C all go through CashTenderInput.append, which
            // decides what each key does to the text.
            row.forEach { key -> SaleKey(key, Modifier.weight(1f)) { onInput(CashTenderInput.append(input, key)) } }
        }
    }
}

/**
 * Pill-shaped action for the scrollable row under the header.
 */
@Composable
private fun SaleAction(label: String, onClick: () -> Unit) {
    Text(
        label,
        Modifier.clip(RoundedCornerShape(50)).background(Color.White).clickable(onClick = onClick).padding(horizontal = 13.dp, vertical = 8.dp),
        color = saleBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold,
    )
}

/**
 * Label and amount on one line; bold is used for the totals to pay and receive.
 */
@Composable
internal fun SaleTotalRow(label: String, value: String, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, Modifier.weight(1f), color = if (bold) saleInk else saleMuted, fontSize = if (bold) 16.sp else 13.sp, fontWeight = if (bold) FontWeight.ExtraBold else FontWeight.Normal)
        Text(value, color = saleInk, fontSize = if (bold) 17.sp else 13.sp, fontWeight = if (bold) FontWeight.ExtraBold else FontWeight.Normal)
    }
}

@Composable
private fun SaleKey(label: String, modifier: Modifier, onClick: () -> Unit) {
    // Zero content padding keeps labels such as "+1000" from wrapping in narrow keys.
    OutlinedButton(onClick, modifier.height(42.dp), shape = RoundedCornerShape(12.dp), contentPadding = PaddingValues(0.dp)) {
        Text(label, color = saleInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
