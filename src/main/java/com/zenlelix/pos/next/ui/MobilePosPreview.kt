/*
 * Runs a mock point-of-sale walk-through as a small state machine over PosPreviewStep: login,
 * branch, employee PIN, counter, sale summary, product selection and checkout.
 * MobilePosPreviewScreen holds all flow state in remembered holders and picks one panel per step.
 * Each panel only reports taps through callbacks, and goTo changes the step and the banner message
 * together. MobilePosScaffold frames every step, the panels render lists and totals, and
 * SelectableCard and ProductRow are the shared row pieces. Only the PIN step calls out: it
 * launches submitPin on the screen's coroutine scope and passes it the input, message, counter and
 * step holders.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.R
import com.zenlelix.pos.next.auth.NativeAuthGateway
import kotlinx.coroutines.launch

// This file is not MobilePosPreviewScreen.kt: the compiler would give its lambdas the class name
// of the labels object `ComposableSingletons$MobilePosPreviewScreenKt`.

private val previewMuted = Color(0xFF71849B)
private val previewBlue = Color(0xFF176DED)

/**
 * The preview sign-in flow on its own mock data: store code, branch, employee PIN through
 * [gateway], counter, sale and checkout of a mock bill. With [supabaseReady] false it stays in mock
 * mode.
 */
@Composable
internal fun MobilePosPreviewScreen(supabaseReady: Boolean, gateway: NativeAuthGateway) {
    // Short alias for the shared object that holds the button content lambdas passed to the
    // buttons below.
    val singletons = `ComposableSingletons$MobilePosPreviewScreenKt`
    val scope = rememberCoroutineScope()
    // All messages are resolved here, during composition, because goTo and the click lambdas run
    // outside composition, where the composable stringResource cannot be called.
    val previewMessage = stringResource(R.string.pos_message_preview_mode)
    val branchMessage = stringResource(R.string.pos_preview_message_branch)
    val pinMessage = stringResource(R.string.pos_preview_gateway_message)
    val checkingMessage = stringResource(R.string.pos_message_checking_gateway)
    val realSessionStartedMessage = stringResource(R.string.pos_message_real_session_started)
    val gatewayDisabledMessage = stringResource(R.string.pos_message_gateway_disabled)
    val selectProductsMessage = stringResource(R.string.pos_message_select_products)
    val saleMessage = stringResource(R.string.pos_preview_message_sale)
    val checkoutMessage = stringResource(R.string.pos_preview_message_checkout)
    val newBillMessage = stringResource(R.string.pos_message_new_mock_bill)
    // Every holder uses plain remember, so state survives recomposition but not recreation of the
    // screen; the flow then restarts at Login with an empty cart.
    val step = remember { mutableStateOf(PosPreviewStep.Login) }
    val storeCode = remember { mutableStateOf("") }
    val employeePin = remember { mutableStateOf("") }
    val isPinVisible = remember { mutableStateOf(false) }
    val isSubmitting = remember { mutableStateOf(false) }
    // Starts on the preview-mode text; each later goTo replaces it.
    val message = remember { mutableStateOf(previewMessage) }
    // Branch and counter default to the first entries, so previewBranches and previewCounters must
    // not be empty, or first() throws.
    val branch = remember { mutableStateOf(previewBranches.first()) }
    val counter = remember { mutableStateOf(previewCounters.first()) }
    // Maps product id to quantity. The add and remove callbacks below never store a zero: a
    // product leaves the map when its count reaches 0, so an empty map means an empty bill.
    val cart = remember { mutableStateOf(mapOf<String, Int>()) }
    // Recomputed on each recomposition from the catalogue, with missing ids counting as 0. For
    // example, a product priced 20 with quantity 3 plus one unselected product gives 60 + 0 = 60.
    val total = previewProducts.sumOf { it.price * (cart.value[it.id] ?: 0) }

    // Step and message always change together here, so every step shows the text meant for it.
    fun goTo(next: PosPreviewStep, text: String) {
        step.value = next
        message.value = text
    }

    // The scaffold shows mock mode whenever supabaseReady is false. The title is the app name on
    // Login and the chosen branch's name on every other step.
    MobilePosScaffold(
        step.value,
        !supabaseReady,
        if (step.value == PosPreviewStep.Login) stringResource(R.string.pos_title_app) else stringResource(branch.value.nameRes),
        message.value,
    ) {
        when (step.value) {
            PosPreviewStep.Login -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(if (supabaseReady) R.string.pos_login_supabase_ready else R.string.pos_login_preview_guard), fontSize = 13.sp, color = previewMuted)
                EntryField(storeCode, stringResource(R.string.pos_label_store_code), stringResource(R.string.pos_placeholder_store_code))
                // Moves on to the branch step; the store code typed here is kept in storeCode and
                // later handed to submitPin.
                Button({ goTo(PosPreviewStep.Branch, branchMessage) }, Modifier.fillMaxWidth(), content = singletons.`lambda$46942585`)
            }
            PosPreviewStep.Branch -> BranchPanel(
                branch.value,
                { branch.value = it; goTo(PosPreviewStep.EmployeePin, pinMessage) },
                { goTo(PosPreviewStep.Login, previewMessage) },
            )
            PosPreviewStep.EmployeePin -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The PIN field gets the visibility holder and a numeric password keyboard; its
                // placeholder is empty.
                EntryField(employeePin, stringResource(R.string.pos_label_employee_pin), "", isPinVisible, KeyboardType.NumberPassword)
                // isSubmitting and the checking message are set before the coroutine starts, so
                // both show at once while the gateway call is running.
                EntryButton(isSubmitting.value, stringResource(R.string.pos_action_login)) {
                    isSubmitting.value = true
                    message.value = checkingMessage
                    // The launch runs on rememberCoroutineScope, so it is cancelled if this screen
                    // leaves composition before submitPin finishes.
                    scope.launch {
                        submitPin(gateway, realSessionStartedMessage, gatewayDisabledMessage, storeCode, employeePin, isPinVisible, isSubmitting, message, counter, step)
                    }
                }
                TextButton({ goTo(PosPreviewStep.Branch, branchMessage) }, content = singletons.`lambda$1656293527`)
            }
            PosPreviewStep.Counter -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.pos_title_select_counter), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                // Each counter becomes a card. A counter that is not ready shows its operator name
                // joined to the not-ready text with " · ", which is then appended after the code
                // text.
                previewCounters.forEach { option ->
                    val status = if (option.isReady) stringResource(R.string.pos_counter_ready) else listOf(option.operatorName, stringResource(R.string.pos_counter_not_ready)).joinToString(" · ")
                    SelectableCard(
                        stringResource(option.titleRes),
                        stringResource(R.string.pos_counter_code, option.code) + " · " + status,
                        option.id == counter.value.id,
                    ) { counter.value = option }
                }
                Button({ goTo(PosPreviewStep.Sale, selectProductsMessage) }, Modifier.fillMaxWidth(), content = singletons.`lambda$938523887`)
                TextButton({ goTo(PosPreviewStep.EmployeePin, pinMessage) }, content = singletons.`lambda$-1810797267`)
            }
            PosPreviewStep.Sale -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.pos_selected_branch, stringResource(branch.value.nameRes)), fontWeight = FontWeight.Bold, color = liveInk)
                Text(stringResource(counter.value.titleRes) + " · " + stringResource(R.string.pos_counter_code, counter.value.code), fontSize = 13.sp, color = previewMuted)
                Button({ goTo(PosPreviewStep.SaleFlow, saleMessage) }, Modifier.fillMaxWidth(), content = singletons.`lambda$1946414649`)
                // Switching stores resets store code, branch, counter and cart to their first-run
                // values before returning to Login.
                TextButton({
                    storeCode.value = ""
                    branch.value = previewBranches.first()
                    counter.value = previewCounters.first()
                    cart.value = emptyMap()
                    goTo(PosPreviewStep.Login, previewMessage)
                }, content = singletons.`lambda$-2034827397`)
            }
            PosPreviewStep.SaleFlow -> SalePanel(
                cart.value,
                total,
                { product -> cart.value = cart.value + (product.id to (cart.value[product.id] ?: 0) + 1) },
                { product ->
                    val quantity = (cart.value[product.id] ?: 0) - 1
                    cart.value = if (quantity > 0) cart.value + (product.id to quantity) else cart.value - product.id
                },
                { goTo(PosPreviewStep.Checkout, checkoutMessage) },
            )
            PosPreviewStep.Checkout -> CheckoutPanel(
                cart.value.values.sum(),
                total,
                { goTo(PosPreviewStep.SaleFlow, saleMessage) },
                { cart.value = emptyMap(); goTo(PosPreviewStep.SaleFlow, newBillMessage) },
            )
        }
    }
}

/** The frame of every preview step: store icon, [title], the step's label, the mode and [message]. */
@Composable
internal fun MobilePosScaffold(
    step: PosPreviewStep,
    mockMode: Boolean,
    title: String,
    message: String,
    content: @Composable () -> Unit,
) {
    Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                `ComposableSingletons$MobilePosPreviewScreenKt`.`lambda$1058864674`()
                Column(Modifier.weight(1f)) {
                    Text(title, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = liveInk)
                    Text(stringResource(step.labelRes), fontSize = 12.sp, color = previewMuted)
                }
                Text(
                    stringResource(if (mockMode) R.string.pos_status_mock_mode else R.string.pos_status_supabase_ready),
                    Modifier.background(Color(0xFFEAF2FF), RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 4.dp),
                    color = previewBlue,
                    fontSize = 11.sp,
                )
            }
            // A blank message hides the message line instead of leaving an empty gap.
            if (message.isNotBlank()) Text(message, fontSize = 13.sp, color = previewMuted)
            // weight(1f) gives the step content the remaining height, so lazy lists inside get a
            // bounded height.
            Box(Modifier.weight(1f)) { content() }
        }
    }
}

/** The preview branches, [branch] marked as chosen. */
@Composable
internal fun BranchPanel(branch: PreviewBranch, onSelect: (PreviewBranch) -> Unit, onBack: () -> Unit) {
    val singletons = `ComposableSingletons$MobilePosPreviewScreenKt`
    // The row builder is made once per composition from the same list, the chosen branch and
    // onSelect, then called for each index inside items.
    val row = BranchPanelItemContent(previewBranches, branch, onSelect)
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A header item sits before the branch rows.
        item(content = singletons.`lambda$-1493849152`)
        // Count, keys and content types all come from previewBranches, so they stay aligned index
        // by index.
        items(
            count = previewBranches.size,
            key = BranchPanelKey({ it.id }, previewBranches),
            contentType = BranchPanelContentType(BranchPanelNullKey, previewBranches),
        ) { index -> row(this, index) }
        // The back button is the last list item, so it scrolls with the branches.
        item { TextButton(onBack, content = singletons.`lambda$-1315150156`) }
    }
}

/** The demo products with their quantities in [cart] (by product id), the bill's total and pay. */
@Composable
private fun SalePanel(
    cart: Map<String, Int>,
    total: Int,
    onAdd: (PreviewProduct) -> Unit,
    onRemove: (PreviewProduct) -> Unit,
    onPay: () -> Unit,
) {
    // Built from the same catalogue the items block counts, so each index maps to one product row.
    val row = SalePanelItemContent(previewProducts, cart, onAdd, onRemove)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.pos_title_sale), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        // weight(1f) lets the product list scroll inside the column while the totals row stays
        // pinned below it.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = previewProducts.size,
                key = SalePanelKey({ it.id }, previewProducts),
                contentType = SalePanelContentType(SalePanelNullKey, previewProducts),
            ) { index -> row(this, index) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Same quantity sum that the checkout shows as its item count.
                Text(stringResource(R.string.pos_items_summary, cart.values.sum()), fontSize = 12.sp, color = previewMuted)
                Text(stringResource(R.string.pos_currency_amount, total.toString()), fontWeight = FontWeight.Bold, color = liveInk)
            }
            // Pay is enabled only while the cart has entries. Since zero counts are removed, that
            // means at least one item.
            Button(onPay, enabled = cart.isNotEmpty(), content = `ComposableSingletons$MobilePosPreviewScreenKt`.`lambda$1260864844`)
        }
    }
}

/** The mock bill's [items] and [total]: back to the sale, or finish the bill. */
@Composable
internal fun CheckoutPanel(items: Int, total: Int, onBack: () -> Unit, onPay: () -> Unit) {
    val singletons = `ComposableSingletons$MobilePosPreviewScreenKt`
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.pos_title_checkout), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        // Label and value pairs are rendered as identical two-column rows, with the label taking
        // the spare width.
        listOf(
            stringResource(R.string.pos_label_items) to stringResource(R.string.pos_items_summary, items),
            stringResource(R.string.pos_label_total) to stringResource(R.string.pos_currency_amount, total.toString()),
        ).forEach { (label, value) ->
            Row(Modifier.fillMaxWidth()) {
                Text(label, Modifier.weight(1f), color = previewMuted)
                Text(value, fontWeight = FontWeight.Bold, color = liveInk)
            }
        }
        Text(stringResource(R.string.pos_checkout_next_phase), fontSize = 12.sp, color = previewMuted)
        // Finishing the bill calls onPay, which the screen uses to clear the cart.
        Button(onPay, Modifier.fillMaxWidth(), content = singletons.`lambda$-270015370`)
        // Reuses the branch panel's back-button content lambda.
        TextButton(onBack, content = singletons.`lambda$-1315150156`)
    }
}

/** A card to choose, outlined in blue when [selected]. */
@Composable
internal fun SelectableCard(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    // One shape is shared by background and border, so the outline follows the filled corners.
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxWidth()
            .background(if (selected) Color(0xFFEAF2FF) else Color.White, shape)
            .border(if (selected) 2.dp else 1.dp, if (selected) previewBlue else Color(0xFFDCE5F0), shape)
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        Text(title, fontWeight = FontWeight.Bold, color = liveInk)
        Text(subtitle, fontSize = 12.sp, color = previewMuted)
    }
}

/** One demo product: its marker, name, category and price, and its [quantity] with minus and plus. */
@Composable
internal fun ProductRow(product: PreviewProduct, quantity: Int, onAdd: () -> Unit, onRemove: () -> Unit) {
    val singletons = `ComposableSingletons$MobilePosPreviewScreenKt`
    Row(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A square marker tile in the product's own color, with its marker text centred.
        Box(Modifier.size(40.dp).background(product.color, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
            Text(product.marker, color = Color.White, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f)) {
            Text(stringResource(product.nameRes), fontWeight = FontWeight.Bold, color = liveInk)
            Text(
                stringResource(product.categoryRes) + " · " + stringResource(R.string.pos_currency_amount, product.price.toString()),
                fontSize = 12.sp,
                color = previewMuted,
            )
        }
        // Minus is disabled at quantity 0, so onRemove is only reachable when the product is in
        // the cart.
        OutlinedButton(onRemove, Modifier.size(36.dp), enabled = quantity > 0, contentPadding = PaddingValues(0.dp), content = singletons.`lambda$1922669776`)
        Text(quantity.toString(), fontWeight = FontWeight.Bold, color = liveInk)
        // Plus is always enabled; this row puts no upper limit on the quantity.
        Button(onAdd, Modifier.size(36.dp), contentPadding = PaddingValues(0.dp), content = singletons.`lambda$3478221`)
    }
}
