/*
 * Builds a kitchen note from recipe ingredients and merges cart selections that share a line id.
 */
@file:JvmName("NativeMenuSelectionKt")

package com.zenlelix.pos.next.core.webpos

fun composeNativeRecipeKitchenNote(
    config: NativeProductOptionConfig,
    selectedIngredientIds: Set<String>,
    manualNote: String,
): String {
    // Any ingredient id missing from the base recipe throws.
    require(selectedIngredientIds.all { id -> config.baseRecipe.any { it.id == id } })
    val ingredients = config.baseRecipe
        .filter { it.id in selectedIngredientIds }
        .map { "ใส่" + it.name.trim().replace(',', '，') }
    val remark = manualNote.trim()
        .takeIf(String::isNotBlank)
        ?.let { "หมายเหตุ: ${it.replace(',', '，')}" }
    return (ingredients + listOfNotNull(remark)).joinToString(" | ")
}

fun consolidateNativeSelections(
    lines: List<NativeMenuSelection>,
): List<NativeMenuSelection> = buildMap<String, NativeMenuSelection> {
    lines.forEach { line ->
        val current = get(line.cartLineId)
        // Quantities add, so lines of 3 and 4 become one line of 7; a total above 999 fails the
        // check below.
        val merged = current?.copy(quantity = Math.addExact(current.quantity, line.quantity)) ?: line
        require(merged.quantity in 1..999)
        put(line.cartLineId, merged)
    }
}.values.toList()
