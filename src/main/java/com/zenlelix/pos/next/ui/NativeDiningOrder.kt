/*
 * Shows one dining table's order screen and drives the server calls behind it. Products are picked
 * into a per-table DiningDraft held in the DiningWorkspace, sent as one request to the table's
 * bill, then dispatched to the kitchen, and the bill is later paid by cash or transfer. Both the
 * send and the payment go through journaledDiningMutation, which writes a DiningMutationJournal
 * entry before the request and clears it once the server answers. If an IOException cuts off the
 * answer, the draft is marked uncertain and the next tap resends under the same request id.
 * refresh reloads the bill and pulls any unresolved journal entry back into the draft; the screen
 * reloads on entry, polls every eight seconds, and reloads after a send and on the reload button.
 * The draft's busy and uncertain flags gate every button that edits, sends, pays or moves the
 * table.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.offline.DemoReceiptLine
import com.zenlelix.pos.next.core.offline.DemoSaleReceipt
import com.zenlelix.pos.next.core.pos.CashTenderInput
import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.webpos.DiningMutationJournal
import com.zenlelix.pos.next.core.webpos.NativeProductOptionConfig
import com.zenlelix.pos.next.core.webpos.WebDiningBill
import com.zenlelix.pos.next.core.webpos.WebDiningTable
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosProduct
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.printing.DemoReceiptPrinter
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal val dineBlue = Color(0xFF176DED)
internal val dineInk = Color(0xFF172B4E)
/**
 * Label of the first category chip; the filter in shown treats it the same as a null category,
 * meaning no category filter.
 */
private const val allDiningCategories = "ทั้งหมด"

/**
 * Loads the table's bill into [bill] and the journal's unresolved mutation into the draft, so an
 * outcome still unknown after a restart blocks editing until it is resent. A table whose session has
 * closed or moved elsewhere leaves the order for the floor. A poll ([force] false) leaves a busy draft's
 * bill alone.
 */
internal suspend fun refresh(
    client: WebPosClient,
    session: WebPosSession,
    table: WebDiningTable,
    draft: DiningDraft,
    journal: DiningMutationJournal,
    onTables: () -> Unit,
    bill: MutableState<WebDiningBill?>,
    stale: MutableState<Boolean>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    force: Boolean,
) {
    // A poll must not overwrite the bill while a send or payment is in flight; only a call with
    // force true reads the bill then.
    if (draft.busy && !force) return
    try {
        val fresh = client.diningBill(session, table.id)
        // Leaves for the floor when the server reports no open table session, or one different
        // from the session this table was opened with. Example: table.sessionId "A" and
        // fresh.sessionId "B" returns to the tables, while a table with sessionId null accepts
        // "B". The finally block still clears loading on this return.
        if (fresh.sessionId == null || (table.sessionId != null && fresh.sessionId != table.sessionId)) return onTables()
        bill.value = fresh
        stale.value = false
        // A journal entry means an earlier request's outcome is unknown. Marking the draft
        // uncertain blocks editing and the normal send and pay paths until that same request id is
        // sent again.
        journal.pending(session, table.id)?.let { pending ->
            draft.uncertain = true
            // Restores the request id and the exact journaled quantities, so a resend matches what
            // may already be on the server rather than the current draft.
            if (pending.kind == "items") { draft.requestId = pending.requestId; draft.pendingQuantities = pending.quantities }
            // For a payment only the id is restored; the pay sheet locks method and discount while
            // it is set.
            if (pending.kind == "payment") draft.paymentRequestId = pending.requestId
        }
    } catch (caughtError: CancellationException) {
        // Cancellation is rethrown so that leaving the screen stops the caller's loop instead of
        // showing a load error.
        throw caughtError
    } catch (caughtError: Exception) {
        // The bill on screen may be out of date, so nothing is added to it until a load succeeds.
        stale.value = true
        error.value = "โหลดบิลโต๊ะไม่สำเร็จ กรุณาลองใหม่"
    } finally {
        // Runs on success, failure, cancellation and the early return alike, so loading is cleared
        // on every path.
        loading.value = false
    }
}

/**
 * Runs one change of the table's bill under [requestId], journaled before the request so an outcome
 * cut off mid-way is never sent again under a new id: a request that may have reached the server
 * (cut off or cancelled) keeps its entry for a resend with the same id, a refusal clears it.
 */
private suspend fun <T> journaledDiningMutation(
    session: WebPosSession,
    tableId: String,
    journal: DiningMutationJournal,
    kind: String,
    orderId: String?,
    requestId: String,
    quantities: Map<String, Int>,
    discountSatang: Long?,
    request: suspend () -> T,
): T {
    // Only one mutation per table may be unresolved. With no entry a new one is written; with an
    // entry, this call must be the resend of that same kind and id, or check throws
    // IllegalStateException before anything is sent.
    val pending = journal.pending(session, tableId)
    if (pending == null) journal.prepare(session, tableId, kind, orderId, requestId, quantities, discountSatang)
    else check(pending.kind == kind && pending.requestId == requestId) { "unresolved_dining_mutation" }
    try {
        // The entry is cleared only after the request has returned.
        return request().also { journal.confirmed(session, tableId, requestId) }
    } catch (caughtError: Exception) {
        // An IOException (cut off) or a cancellation keeps the entry for a resend. Any other
        // exception clears it, so the caller may start over with a new id.
        if (caughtError !is IOException && caughtError !is CancellationException) journal.confirmed(session, tableId, requestId)
        throw caughtError
    }
}

/**
 * Sends the draft's lines (or, after an unknown outcome, the lines of the same request again) to the
 * table's bill, then the kitchen ticket for them.
 */
private suspend fun sendDiningDraft(
    client: WebPosClient,
    session: WebPosSession,
    table: WebDiningTable,
    tableSessionId: String,
    orderId: String?,
    draft: DiningDraft,
    lines: List<DemoReceiptLine>,
    journal: DiningMutationJournal,
    error: MutableState<String?>,
) {
    // Reuses the id of an unresolved send; otherwise a new id is made.
    val requestId = draft.requestId ?: UUID.randomUUID().toString()
    // After an unknown outcome the journaled quantities are resent rather than the draft's current
    // ones; a fresh send takes a snapshot copy of the draft.
    val quantities = draft.pendingQuantities.ifEmpty { draft.items.toMap() }
    // Set before the first suspension so the buttons disable at once; in this function only the
    // error branch below clears it.
    draft.busy = true
    error.value = null
    try {
        // Stored in the draft before the request, so both a failure and a later refresh know which
        // request and quantities went out.
        draft.requestId = requestId
        draft.pendingQuantities = quantities
        val order = journaledDiningMutation(session, table.id, journal, "items", orderId, requestId, quantities, null) {
            // Lines whose product is not in quantities are dropped, keeping the request to the
            // journaled set.
            client.addDiningItems(session, table.id, tableSessionId, requestId, lines.filter { it.productId in quantities })
        }
        // Removes only the products that were sent, together with their option choices and prices.
        quantities.keys.forEach { id -> draft.items.remove(id); draft.configuredSelections.remove(id); draft.configuredPrices.remove(id) }
        draft.requestId = null
        draft.pendingQuantities = emptyMap()
        draft.uncertain = false
        // Kept until the kitchen has the ticket, so a failed dispatch can be sent again.
        draft.pendingKitchenOrderId = order.id
        sendDiningKitchenDispatch(client, session, order.id, draft, error)
    } catch (caughtError: CancellationException) {
        throw caughtError
    } catch (caughtError: Exception) {
        // The request id and quantities stay in the draft, so the retry button resends the same
        // request.
        if (caughtError is IOException) {
            draft.uncertain = true
            error.value = "ยังไม่รู้ผลการส่งรายการ กด ตรวจและส่งครัวอีกครั้ง ระบบจะส่งคำขอเดิม"
        } else {
            // A refusal drops the id and snapshot; the draft still holds its lines, so the next
            // send is a new request.
            draft.requestId = null
            draft.pendingQuantities = emptyMap()
            error.value = "ส่งรายการไม่สำเร็จ: " + ((caughtError as? WebPosApiException)?.code ?: caughtError.message.orEmpty())
        }
        draft.busy = false
    }
}

/** Pays the table's bill; after an unknown outcome the same request is sent again. The paid bill's receipt goes to [receipt]. */
private suspend fun payDiningDraftBill(
    client: WebPosClient,
    session: WebPosSession,
    table: WebDiningTable,
    bill: WebDiningBill,
    draft: DiningDraft,
    received: Satang,
    discount: Satang,
    journal: DiningMutationJournal,
    error: MutableState<String?>,
    receipt: MutableState<DemoSaleReceipt?>,
) {
    // The same id is used on a retry after an unknown outcome; otherwise a new one is made.
    val requestId = draft.paymentRequestId ?: UUID.randomUUID().toString()
    // Only Transfer maps to bank_transfer; a null or Cash method pays as cash.
    val method = if (draft.paymentMethod == PreviewPayment.Transfer) "bank_transfer" else "cash"
    draft.busy = true
    error.value = null
    try {
        draft.paymentRequestId = requestId
        // The discount is journaled in satang together with the payment, with no quantities.
        receipt.value = journaledDiningMutation(session, table.id, journal, "payment", bill.orderId, requestId, emptyMap(), discount.value) {
            client.payDiningBill(session, table.id, bill, method, received, discount, requestId)
        }.receipt
        // Cleared only once a receipt has arrived; the receipt then opens the receipt sheet.
        draft.paymentRequestId = null
        draft.uncertain = false
    } catch (caughtError: CancellationException) {
        throw caughtError
    } catch (caughtError: Exception) {
        if (caughtError is IOException) {
            draft.uncertain = true
            error.value = "ยังไม่รู้ผลการชำระเงิน กดยืนยันอีกครั้ง ระบบจะส่งคำขอเดิม"
        } else {
            // A refusal clears the id, which unlocks the method and discount controls so the
            // cashier can change them before trying again.
            draft.paymentRequestId = null
            error.value = "ชำระเงินไม่สำเร็จ: " + ((caughtError as? WebPosApiException)?.code ?: caughtError.message.orEmpty())
        }
    } finally {
        // Cleared whatever the outcome, which re-enables the pay button.
        draft.busy = false
    }
}

/**
 * One table's order: the branch's products by category and search (with their options), the draft
 * of lines not yet sent with its quantities, sending them to the bill and the kitchen, and the bill
 * as the server keeps it.
 */
@Composable
internal fun NativeDiningOrderScreen(
    client: WebPosClient,
    session: WebPosSession,
    table: WebDiningTable,
    products: List<WebPosProduct>,
    workspace: DiningWorkspace,
    onTables: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val singletons = `ComposableSingletons$NativeDiningOrderScreenKt`
    // One journal per application context, shared by the reloads and both mutations.
    val journal = remember(context.applicationContext) { DiningMutationJournal(context.applicationContext) }
    // The draft lives in the workspace keyed by table id, so its lines, request ids and flags
    // survive leaving and reopening this table. It is created on first open.
    val draft = remember(table.id) { workspace.drafts[table.id] ?: DiningDraft().also { workspace.drafts[table.id] = it } }
    val items = remember(products) { products.map(::demoMenuItem) }
    // "All" comes first, followed by each distinct category in product order.
    val categories = remember(items) { listOf(allDiningCategories) + items.map { it.category }.distinct() }
    // State remembered with table.id resets when another table is shown; the plain remember values
    // below keep theirs.
    val bill = remember(table.id) { mutableStateOf<WebDiningBill?>(null) }
    val stale = remember(table.id) { mutableStateOf(false) }
    val loading = remember(table.id) { mutableStateOf(true) }
    val error = remember(table.id) { mutableStateOf<String?>(null) }
    // Both null and the all label mean no category filter.
    val category = remember { mutableStateOf<String?>(null) }
    val search = remember { mutableStateOf("") }
    val optionConfigs = remember { mutableStateOf<Map<String, NativeProductOptionConfig>>(emptyMap()) }
    val optionsLoading = remember { mutableStateOf(false) }
    val optionsError = remember { mutableStateOf(false) }
    val editingProductId = remember { mutableStateOf<String?>(null) }
    val showCart = remember { mutableStateOf(false) }
    val added = remember { mutableStateOf(false) }
    val showPay = remember { mutableStateOf(false) }
    val showTransfer = remember { mutableStateOf(false) }
    val printNoticeBusy = remember { mutableStateOf(false) }
    val showDiscount = remember { mutableStateOf(false) }
    val receipt = remember(table.id) { mutableStateOf<DemoSaleReceipt?>(null) }
    val showMove = remember { mutableStateOf(false) }
    val showQr = remember { mutableStateOf(false) }
    val current = bill.value
    val custom = current?.lines.orEmpty().any { it.hasCustomMetadata }
    val subtotal = current?.total?.value ?: 0L
    // The discount applies to the server bill total, not to the draft. An empty PosDiscount is
    // used when none is set.
    val discountAmount = (draft.discount ?: PosDiscount()).amount(subtotal)
    // Amount to collect. Example: subtotal 50000 satang with a 5000 discount gives due 45000.
    val due = subtotal - discountAmount

    // Combines the category filter with a case-insensitive match of the trimmed search text
    // anywhere in the name; a blank search matches every item.
    val shown = items.filter { item ->
        (category.value == null || category.value == allDiningCategories || item.category == category.value) &&
            (search.value.isBlank() || item.name.contains(search.value.trim(), ignoreCase = true))
    }
    // A line with options sells at their price and shows them after its name.
    val draftLines = draft.items.keys.mapNotNull { id -> items.firstOrNull { it.id == id }?.let { it.copy(price = draft.configuredPrices[id] ?: it.price) } }
    val draftItems = draftLines.map { item ->
        val options = optionConfigs.value[item.id]?.let { draft.configuredSelections[item.id]?.receiptDescription(it) }.orEmpty()
        if (options.isBlank()) item else item.copy(name = "${item.name} ($options)")
    }
    // Changes are ignored while a request runs or its outcome is unknown, keeping the draft equal
    // to the journaled snapshot. A quantity of zero or less removes the line along with its
    // options and price.
    val draftChange = { id: String, quantity: Int ->
        if (!draft.busy && !draft.uncertain) {
            if (quantity > 0) draft.items[id] = quantity else { draft.items.remove(id); draft.configuredSelections.remove(id); draft.configuredPrices.remove(id) }
        }
    }
    fun send() {
        // Nothing is sent until a bill with an open table session has loaded.
        val open = current ?: return
        val tableSessionId = open.sessionId ?: return
        // Takes a copy of the quantities, so edits after the tap don't change the lines built
        // here.
        val lines = saleLines(draftLines, draft.items.toMap(), draft.configuredSelections, optionConfigs.value)
        scope.launch {
            sendDiningDraft(client, session, table, tableSessionId, open.orderId, draft, lines, journal, error)
            // Reloads after the send, whether it succeeded or failed, so the screen shows the
            // server's bill.
            reloadDiningTable(loading, client, session, table, draft, journal, onTables, bill, stale, error)
        }
    }

    // Restarts when the table or login session changes. The first load runs at once, then a poll
    // with force false runs every 8 seconds.
    LaunchedEffect(table.id, session.id) {
        reloadDiningTable(loading, client, session, table, draft, journal, onTables, bill, stale, error)
        while (true) {
            delay(8_000)
            // A paid bill frees the table, which would leave for the floor under its receipt.
            if (receipt.value == null) refresh(client, session, table, draft, journal, onTables, bill, stale, error, loading, false)
        }
    }
    // Options are loaded once per session and product list; a tap waits for them.
    LaunchedEffect(session.id, items.map { it.id }) {
        // With no products there are no options to load.
        if (items.isEmpty()) return@LaunchedEffect
        loadOptionConfigs(client, session, items.map { it.id }, optionConfigs, optionsLoading, optionsError)
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onTables) { Text("‹ โต๊ะ", color = dineBlue, fontWeight = FontWeight.Bold) }
            Column(Modifier.weight(1f)) {
                Text("โต๊ะ ${table.name}", color = dineInk, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                // Joins the zone and the order number with a bullet, dropping blank parts; the
                // placeholder text shows while the bill has no order.
                Text(listOf(table.zoneName, current?.orderNo ?: "ยังไม่มีรายการในบิล").filter(String::isNotBlank).joinToString(" • "), color = saleMuted, fontSize = 11.sp)
            }
            TextButton({ showQr.value = true }) { Text("QR", color = dineBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            TextButton({ showMove.value = true }) { Text("ย้ายโต๊ะ", color = dineBlue, fontSize = 13.sp) }
            // Manual reload, using the same path as the first load.
            TextButton({ scope.launch { reloadDiningTable(loading, client, session, table, draft, journal, onTables, bill, stale, error) } }) {
                Text("↻", color = dineBlue, fontSize = 22.sp)
            }
        }
        // Tapping the error text clears it.
        error.value?.let { Text(it, Modifier.padding(horizontal = 14.dp).clickable { error.value = null }, color = Color(0xFFB4233A), fontSize = 12.sp) }
        OutlinedTextField(
            value = search.value,
            onValueChange = { search.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            placeholder = singletons.`lambda$-1897805973`,
            leadingIcon = singletons.`lambda$-1041155830`,
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )
        LazyRow(Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            val chip = NativeDiningOrderCategoryItem(categories, category)
            items(categories.size) { index -> chip(this, index) }
        }
        LazyVerticalGrid(
            GridCells.Adaptive(100.dp),
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // editingProductId is passed to each cell; the customization dialog below opens
            // whenever it holds a product id.
            val content = NativeDiningOrderGridItem(
                shown, draft, current, stale, custom, products, optionConfigs, optionsLoading, error, optionsError, editingProductId,
            )
            // Cells are keyed by product id, so they stay stable when the filter changes, and each
            // cell spans one column.
            items(
                shown.size,
                key = NativeDiningOrderItemKey({ (it as DemoMenuItem).id }, shown),
                span = NativeDiningOrderGridItemSpan({ _, _ -> GridItemSpan(1) }, shown),
                contentType = NativeDiningOrderContentType(NativeDiningOrderNullContentType, shown),
            ) { index -> content(this, index) }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Counts pieces, meaning the sum of quantities, not distinct lines.
                Text("รอส่งครัว ${draft.items.values.sum()} ชิ้น", color = dineInk, fontWeight = FontWeight.Bold)
                // The bill total before any discount.
                Text("ยอดบิล ฿${(current?.total?.value ?: 0L).amount()}", color = saleMuted, fontSize = 12.sp)
            }
            Button({ showCart.value = true }, shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = dineBlue), content = singletons.`lambda$1902628384`)
        }
    }

    if (showCart.value) {
        ModalBottomSheet(
            onDismissRequest = { showCart.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Color(0xFFF7FAFF),
        ) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 14.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("บิลโต๊ะ ${table.name}", color = dineInk, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                // Each line shows unit price times quantity, with its notes in brackets when they
                // are not blank.
                current?.lines.orEmpty().forEach { line ->
                    SaleTotalRow("${line.name} × ${line.quantity}" + line.notes?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty(), "฿${(line.unitPrice * line.quantity).value.amount()}")
                }
                SaleTotalRow("ยอดบิล", "฿${(current?.total?.value ?: 0L).amount()}", bold = true)
                Text("รอส่งครัว", color = dineBlue, fontWeight = FontWeight.Bold)
                LazyColumn(Modifier.heightIn(max = 260.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every row action goes through draftChange, so none works while busy or
                    // uncertain. Delete sets zero; minus lowers by one, and the line is removed on
                    // reaching zero.
                    val row = CartItemRow(
                        draftItems, draft.items, emptyMap(),
                        onDelete = { DeleteItemAction({ id -> draftChange(id, 0) }, it)() },
                        onRemove = { RemoveItemAction({ id -> draftChange(id, (draft.items[id] ?: 0) - 1) }, it)() },
                        onAdd = { AddItemAction({ id -> draftChange(id, (draft.items[id] ?: 0) + 1) }, it)() },
                    )
                    items(draftItems.size, key = { draftItems[it].id }) { index -> row(this, index) }
                }
                // Shown while an item send's outcome is unknown, or while a created order still
                // awaits its kitchen ticket.
                if (draft.uncertain || draft.pendingKitchenOrderId != null) {
                    // An unknown outcome resends the journaled request through send(). Otherwise
                    // only the kitchen dispatch is repeated for the existing order, with busy set
                    // before launch so the button disables at once.
                    OutlinedButton(
                        onClick = {
                            val orderId = draft.pendingKitchenOrderId
                            if (draft.uncertain || orderId == null) send()
                            else { draft.busy = true; scope.launch { sendDiningKitchenDispatch(client, session, orderId, draft, error) } }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !draft.busy,
                        content = singletons.`lambda$-1356227107`,
                    )
                }
                Button(
                    onClick = { send() },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = draft.items.isNotEmpty() && !draft.busy && !draft.uncertain && !stale.value && current?.editable == true,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = dineBlue),
                ) { Text(if (draft.busy) "กำลังส่ง..." else "ส่งครัว ${draft.items.values.sum()} ชิ้น", fontWeight = FontWeight.Bold) }
                OutlinedButton(
                    onClick = { showCart.value = false; showPay.value = true; draft.cashInput = ""; error.value = null },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = draft.items.isEmpty() && !draft.busy && (!draft.uncertain || draft.paymentRequestId != null) && current?.orderId != null &&
                        current.editable && subtotal > 0,
                    shape = RoundedCornerShape(16.dp),
                ) { Text("ชำระเงิน ฿${due.amount()}", fontWeight = FontWeight.Bold) }
            }
        }
    }

    // Needs a loaded bill; current is the bill object that gets paid.
    if (showPay.value && current != null) {
        ModalBottomSheet(
            onDismissRequest = { if (!draft.busy) showPay.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Color(0xFFF7FAFF),
        ) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 14.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("ชำระเงินโต๊ะ ${table.name}", color = dineInk, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                // With no method chosen, cash is assumed.
                val method = draft.paymentMethod ?: PreviewPayment.Cash
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(PreviewPayment.Cash to "เงินสด", PreviewPayment.Transfer to "โอนเงิน").forEach { (option, label) ->
                        OutlinedButton({ draft.paymentMethod = option }, Modifier.weight(1f), enabled = !draft.busy && draft.paymentRequestId == null) {
                            Text(if (option == method) "✓ $label" else label, color = if (option == method) dineBlue else saleMuted, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // The discount is locked under the same rule, keeping it equal to the journaled
                // amount.
                Row(Modifier.fillMaxWidth().clickable(enabled = !draft.busy && draft.paymentRequestId == null) { showDiscount.value = true }.padding(vertical = 3.dp)) {
                    Text(if (discountAmount > 0) "ส่วนลด" else "ใส่ส่วนลด", Modifier.weight(1f), color = dineBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("-฿${discountAmount.amount()}", color = dineBlue, fontSize = 13.sp)
                }
                if (method == PreviewPayment.Transfer) {
                    SaleTotalRow("ยอดโอน", "฿${due.amount()}", bold = true)
                } else {
                    // The keypad edits the draft's cash text.
                    CashTenderKeypad(due, draft.cashInput) { draft.cashInput = it }
                }
                error.value?.let { Text(it, color = Color(0xFFB4233A), fontSize = 12.sp) }
                Button(
                    onClick = {
                        val received = if (method == PreviewPayment.Cash) CashTenderInput.money(draft.cashInput) else Satang.of(due)
                        if (method == PreviewPayment.Cash && !CashTenderInput.isSufficient(draft.cashInput, Satang.of(due))) {
                            error.value = "รับเงินไม่พอ ต้องรับอย่างน้อย ฿${due.amount()}"
                        } else if (method == PreviewPayment.Transfer) {
                            // A transfer is paid against the account's QR, as the takeaway sale does.
                            showPay.value = false; showTransfer.value = true
                        } else if (!draft.busy) {
                            scope.launch {
                                payDiningDraftBill(client, session, table, current, draft, received, Satang.of(discountAmount), journal, error, receipt)
                                // The sheet closes only once a receipt exists; on failure it stays
                                // open, showing the error.
                                if (receipt.value != null) showPay.value = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !draft.busy,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1B9B51)),
                ) { Text(if (draft.busy) "กำลังบันทึก..." else if (method == PreviewPayment.Transfer) "แสดง QR รับโอน" else "รับเงิน", fontWeight = FontWeight.Bold) }
            }
        }
    }

    if (showTransfer.value && current != null) {
        // The transfer amount is the due after discount.
        val amount = Satang.of(due)
        TransferQrCheckoutScreen(
            client, session, amount, draft.busy, error.value, printNoticeBusy.value,
            onPrintPaymentNotice = { qrDataUri, account ->
                printNoticeBusy.value = true
                scope.launch { queuePaymentNoticePrint(client, session, amount, account, qrDataUri, error, printNoticeBusy) }
            },
            onCancel = { showTransfer.value = false; showPay.value = true },
            onConfirmReceived = {
                if (!draft.busy) scope.launch {
                    // Pays the transfer amount as received, through the same journaled path as
                    // cash.
                    payDiningDraftBill(client, session, table, current, draft, amount, Satang.of(discountAmount), journal, error, receipt)
                    if (receipt.value != null) showTransfer.value = false
                }
            },
        )
    }

    if (showQr.value) NativeTableOrderQrDialog(client, session, onDismiss = { showQr.value = false }, selectedTableId = table.id)

    if (showMove.value) {
        NativeTableMoveDialog(
            client, session, table, current,
            canMoveLocalDraft = draft.items.isEmpty() && !draft.uncertain && !draft.busy && draft.pendingKitchenOrderId == null,
            onDismiss = { showMove.value = false },
            onMoved = { showMove.value = false; workspace.drafts.remove(table.id); onTables() },
        )
    }

    if (showDiscount.value) {
        // Saving stores the discount on the draft, where the next payment uses it.
        NativeDiscountDialog(subtotal, draft.discount ?: PosDiscount(), onDismiss = { showDiscount.value = false }) { draft.discount = it; showDiscount.value = false }
    }

    receipt.value?.let { paid ->
        SavedDemoReceiptSheet(
            paid,
            onPrint = { runCatching { DemoReceiptPrinter.print(context, paid) }.onFailure { error.value = "เปิดระบบพิมพ์หรือบันทึก PDF ไม่สำเร็จ" } },
            onDismiss = { receipt.value = null; workspace.drafts.remove(table.id); onTables() },
        )
    }

    editingProductId.value?.let { id ->
        val product = products.firstOrNull { it.id == id }
        val config = optionConfigs.value[id]
        // The dialog shows only when both the product and its loaded option config exist.
        if (product != null && config != null) {
            NativeMenuCustomizationDialog(product, config, onDismiss = { editingProductId.value = null }) { selection ->
                val price = selection.displayPrice(product, config)
                // A selection with no price leaves the dialog open and the draft unchanged.
                if (price != null) {
                    editingProductId.value = null
                    // Selection and price are stored per product id, so a second configuration
                    // replaces the first's options and price while quantities add. Example: 2
                    // added, then 1 more with other options, gives quantity 3 at the newer price.
                    draft.configuredSelections[id] = selection
                    draft.configuredPrices[id] = price.value
                    draft.items[id] = (draft.items[id] ?: 0) + selection.quantity
                    added.value = true
                }
            }
        }
    }

    // After an add, offers to open the cart or stay on the menu.
    if (added.value) {
        AlertDialog(
            onDismissRequest = { added.value = false },
            title = singletons.`lambda$64817548`,
            confirmButton = { Button({ added.value = false; showCart.value = true }, content = singletons.`lambda$1902628384`) },
            dismissButton = { TextButton({ added.value = false }, content = singletons.`lambda$-1146828239`) },
        )
    }
}
