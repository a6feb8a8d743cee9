/*
 * Shows a Compose dialog for customising one menu product before it is added, and hands the
 * finished NativeMenuSelection to onConfirm. Quantity, price choice, modifier picks,
 * kitchen-ingredient ticks and a free-text note are held as local Compose state and reset when the
 * product id changes. Each recomposition rebuilds the combined kitchen note and the selection from
 * that state, then asks the selection for a display price. MenuSelectionCard draws every choice
 * row as one clickable card with a radio or checkbox indicator that only mirrors the state the
 * dialog owns.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenlelix.pos.next.core.webpos.NativeMenuSelection
import com.zenlelix.pos.next.core.webpos.NativeModifierOption
import com.zenlelix.pos.next.core.webpos.NativeProductOptionConfig
import com.zenlelix.pos.next.core.webpos.WebPosProduct
import com.zenlelix.pos.next.core.webpos.composeNativeRecipeKitchenNote

@Composable
fun NativeMenuCustomizationDialog(
    product: WebPosProduct,
    config: NativeProductOptionConfig,
    onDismiss: () -> Unit,
    onConfirm: (NativeMenuSelection) -> Unit,
) {
    // Keying remember on product.id discards quantity, price choice, picks and note when the
    // dialog is reused for another product; quantity starts at 1 and is kept within 1..999 by the
    // buttons below.
    var quantity by remember(product.id) { mutableIntStateOf(1) }
    var specialPriceSelected by remember(product.id) { mutableStateOf(false) }
    // Options flagged isDefault in any group start out selected, so a required single group can
    // open already satisfied.
    var selectedOptionIds by remember(product.id) {
        mutableStateOf(
            config.groups
                .flatMap { group -> group.options.filter(NativeModifierOption::isDefault).map(NativeModifierOption::id) }
                .toSet()
        )
    }
    var itemNote by remember(product.id) { mutableStateOf("") }
    // Ingredient ticks start empty and are also keyed on baseRecipe, so a changed recipe clears
    // ticks whose ids may no longer exist.
    var selectedIngredientIds by remember(product.id, config.baseRecipe) {
        mutableStateOf(emptySet<String>())
    }
    // Built on every recomposition from the ticked ingredients plus the typed note, so its length
    // can exceed the 160 characters the text field allows on its own.
    val kitchenNote = composeNativeRecipeKitchenNote(
        config,
        selectedIngredientIds,
        itemNote,
    )
    // The limit applies to the combined note, so ticking many ingredients can trip it even with a
    // short typed note; it drives both the error text and the disabled confirm button.
    val noteTooLong = kitchenNote.length > 160
    // The keys list every input of NativeMenuSelection, so a new instance is built only when one
    // of them changes; the note is cut to 160 characters here, although confirm is disabled
    // whenever the full note is longer.
    val selection = remember(
        product.id,
        quantity,
        specialPriceSelected,
        selectedOptionIds,
        kitchenNote
    ) {
        NativeMenuSelection(
            productId = product.id,
            quantity = quantity,
            useSpecialPrice = specialPriceSelected,
            selectedOptionIds = selectedOptionIds,
            note = kitchenNote.take(160),
        )
    }
    // A null result means no price can be shown yet; the price row then shows the
    // menu.choose_option prompt and the confirm button stays disabled.
    val displayPrice = selection.displayPrice(product, config)
    val primaryBlue = Color(0xFF176DED)
    val primaryInk = Color(0xFF192B47)
    val mutedInk = Color(0xFF6B7D96)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    product.name,
                    color = primaryInk,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    nativeUiText("menu.options", "เลือกตัวเลือกสินค้า"),
                    color = mutedInk,
                    fontSize = 13.sp,
                )
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The price-choice cards appear only when a special price exists, and the null
                // check lets the special-price card call bahtText on it directly. Both cards are
                // single-choice, so exactly one of them reads as active at a time.
                if (product.specialPrice != null) {
                    Text(
                        nativeUiText("menu.price", "ราคาขาย"),
                        color = primaryInk,
                        fontWeight = FontWeight.Bold,
                    )
                    MenuSelectionCard(
                        title = nativeUiText("menu.regular_price", "ราคาปกติ"),
                        detail = "฿${product.price.bahtText()}",
                        active = !specialPriceSelected,
                        single = true,
                    ) { specialPriceSelected = false }
                    MenuSelectionCard(
                        title = nativeUiText("menu.special_price", "ราคาพิเศษ"),
                        detail = "฿${product.specialPrice.bahtText()}",
                        active = specialPriceSelected,
                        single = true,
                    ) { specialPriceSelected = true }
                }

                // Each group gets a header combining its name with a required or optional label,
                // followed by one card per option in config order.
                config.groups.forEach { group ->
                    Text(
                        "${group.name} · ${
                            if (group.required) nativeUiText("menu.required", "ต้องเลือก") else
                                nativeUiText("menu.optional", "ไม่บังคับ")
                        }",
                        color = primaryInk,
                        fontWeight = FontWeight.Bold,
                    )
                    group.options.forEach { option ->
                        MenuSelectionCard(
                            title = option.name,
                            detail = if (option.priceDelta.value == 0L) null else
                                "${nativeUiText("menu.price_delta", "เพิ่ม/ลด")} ฿${option.priceDelta.bahtText()}",
                            active = option.id in selectedOptionIds,
                            single = group.selectionType == "single",
                        ) {
                            // Single groups replace the group's pick (required ones can't be cleared);
                            // multi groups toggle up to maxSelect picks.
                            selectedOptionIds = selectedOptionIds.toMutableSet().also { selected ->
                                if (group.selectionType == "single") {
                                    // Clearing every id of this group first makes a single group
                                    // hold at most one pick, even if several defaults started
                                    // selected.
                                    selected.removeAll(group.options.map(NativeModifierOption::id).toSet())
                                    // The check reads the pre-click set, so tapping the already
                                    // chosen option of an optional single group leaves it empty;
                                    // in a required group the same tap re-adds it and the pick
                                    // cannot be cleared. Example: option A selected in an optional
                                    // group, tap A, the set loses A and gains nothing.
                                    if (option.id !in selectedOptionIds || group.required) selected += option.id
                                } else if (option.id in selected) {
                                    selected.remove(option.id)
                                } else if (selected.count { it in group.options.map(NativeModifierOption::id) } < group.maxSelect) {
                                    selected += option.id
                                }
                            }
                        }
                    }
                }

                // The ingredient section is shown only when the product has a base recipe, and
                // every ingredient starts unticked.
                if (config.baseRecipe.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(
                            nativeUiText("menu.kitchen_ingredients", "คำสั่งวัตถุดิบสำหรับครัว"),
                            color = primaryInk,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            nativeUiText(
                                "menu.kitchen_ingredients_hint",
                                "เริ่มต้นไม่เลือก · ติ๊กเฉพาะรายการที่ต้องการให้ครัวเห็น",
                            ),
                            color = mutedInk,
                            fontSize = 12.sp,
                        )
                    }
                    // Each row shows the per-item quantity and unit label; ticks feed only
                    // composeNativeRecipeKitchenNote, not the selected option ids.
                    config.baseRecipe.forEach { ingredient ->
                        val selected = ingredient.id in selectedIngredientIds
                        MenuSelectionCard(
                            title = ingredient.name,
                            detail = "${catalogQuantity(ingredient.quantityPerItem)} ${catalogUnitLabel(ingredient.unit)}",
                            active = selected,
                            single = false,
                        ) {
                            // Sets are replaced rather than mutated so Compose sees a new value
                            // and recomposes; selected was read at composition, which matches the
                            // card's current state.
                            selectedIngredientIds = if (selected) {
                                selectedIngredientIds - ingredient.id
                            } else {
                                selectedIngredientIds + ingredient.id
                            }
                        }
                    }
                    Text(
                        nativeUiText(
                            "menu.kitchen_ingredients_stock",
                            "รายการที่ติ๊กเป็นข้อความส่งครัวเท่านั้น ไม่เปลี่ยนราคา สูตร หรือสต็อก",
                        ),
                        color = mutedInk,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // The typed note is capped at 160 characters as it is entered; the combined-note
                // check below still applies after ingredients are added.
                OutlinedTextField(
                    value = itemNote,
                    onValueChange = { itemNote = it.take(160) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("native-item-details-note"),
                    label = `ComposableSingletons$NativeMenuCustomizationDialogKt`.`lambda$1908020256`,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = primaryBlue,
                        focusedLabelColor = primaryBlue,
                    ),
                )
                // Shown whenever the combined kitchen note exceeds 160 characters, telling the
                // user to shorten the note or untick ingredients.
                if (noteTooLong) {
                    Text(
                        nativeUiText(
                            "menu.note_too_long",
                            "หมายเหตุรวมวัตถุดิบยาวเกิน 160 ตัวอักษร กรุณาลดรายการหรือข้อความ",
                        ),
                        color = MaterialTheme.colorScheme.error,
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Decrement stops at 1 so a selection never has zero or negative quantity.
                    TextButton(
                        onClick = { if (quantity > 1) quantity-- },
                        colors = ButtonDefaults.textButtonColors(contentColor = primaryBlue),
                        content = `ComposableSingletons$NativeMenuCustomizationDialogKt`.`lambda$-647820423`,
                    )
                    Text("${nativeUiText("menu.quantity", "จำนวน")} $quantity")
                    // Increment stops at 999, the upper bound of the quantity range.
                    TextButton(
                        onClick = { if (quantity < 999) quantity++ },
                        colors = ButtonDefaults.textButtonColors(contentColor = primaryBlue),
                        content = `ComposableSingletons$NativeMenuCustomizationDialogKt`.`lambda$-355130910`,
                    )
                    // The weighted spacer pushes the per-item price to the right edge of the row.
                    Spacer(Modifier.weight(1f))
                    // The price shown is per item, not multiplied by quantity; a null display
                    // price falls back to the menu.choose_option prompt.
                    Text(displayPrice?.let {
                        "฿${it.bahtText()} / ${nativeUiText("menu.per_item", "ชิ้น")}"
                    } ?: nativeUiText("menu.choose_option", "กรุณาเลือกตัวเลือก"))
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(selection) },
                enabled = displayPrice != null && !noteTooLong,
                colors = ButtonDefaults.buttonColors(containerColor = primaryBlue),
                content = `ComposableSingletons$NativeMenuCustomizationDialogKt`.`lambda$1088487845`,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(nativeUiText("common.cancel", "ยกเลิก"), color = primaryBlue)
            }
        },
        shape = RoundedCornerShape(24.dp),
        containerColor = Color.White,
        titleContentColor = primaryInk,
        textContentColor = primaryInk,
    )
}

/**
 * Draws one selectable row with a title, an optional smaller detail line and a leading radio
 * button when single is true, otherwise a checkbox. Background and border switch colour with
 * active. The whole row is the click target, and onClick decides what a tap changes, so the card
 * keeps no state of its own.
 */
@Composable
private fun MenuSelectionCard(
    title: String,
    detail: String?,
    active: Boolean,
    single: Boolean,
    onClick: () -> Unit,
) {
    val accent = Color(0xFF176DED)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (active) Color(0xFFEAF3FF) else Color(0xFFF8FAFD))
            .border(
                1.dp,
                if (active) Color(0xFF82B7FA) else Color(0xFFE2E9F3),
                RoundedCornerShape(14.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The indicators get null click handlers so taps go only through the row's clickable and
        // no second, separate toggle path exists.
        if (single) {
            RadioButton(
                selected = active,
                onClick = null,
                colors = RadioButtonDefaults.colors(selectedColor = accent),
            )
        } else {
            Checkbox(
                checked = active,
                onCheckedChange = null,
                colors = CheckboxDefaults.colors(checkedColor = accent),
            )
        }
        // The weighted column takes the remaining width, so long titles wrap instead of pushing
        // the indicator off the row.
        Column(
            Modifier
                .weight(1f)
                .padding(start = 6.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(title, color = Color(0xFF192B47), fontWeight = FontWeight.SemiBold)
            detail?.let { Text(it, color = Color(0xFF697D98), fontSize = 12.sp) }
        }
    }
}
