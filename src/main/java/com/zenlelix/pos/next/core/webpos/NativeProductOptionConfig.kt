/*
 * Holds one product's modifier groups and base recipe, and checks a set of chosen option ids
 * against each group's limits. previewPrice runs validSelection first, so an invalid selection
 * gives null rather than a price.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang

data class NativeProductOptionConfig(
    val productId: String,
    val groups: List<NativeModifierGroup>,
    val baseRecipe: List<NativeRecipeIngredient>,
) {
    fun validSelection(optionIds: Set<String>): Boolean {
        val allOptionIds = groups.flatMap { it.options }.map { it.id }
        // An id shared by two options makes every selection invalid, because a selected id would
        // count in more than one group.
        if (allOptionIds.distinct().size != allOptionIds.size) return false
        if (!allOptionIds.toSet().containsAll(optionIds)) return false
        return groups.all { group ->
            val selectedCount = group.options.count { it.id in optionIds }
            // An optional group may be left empty even when it declares a minimum.
            ((selectedCount == 0 && !group.required) ||
                selectedCount >= (if (group.required) maxOf(1, group.minSelect) else group.minSelect)) &&
                selectedCount <= group.maxSelect &&
                (group.selectionType != "single" || selectedCount <= 1)
        }
    }

    fun previewPrice(base: Satang, optionIds: Set<String>): Satang? {
        if (!validSelection(optionIds)) return null
        val delta = groups.flatMap { it.options }
            .filter { it.id in optionIds }
            .fold(Satang.ZERO) { sum, option -> sum + option.priceDelta }
        // A total below zero gives null, e.g. a base of 50 baht with deltas summing to -60 baht.
        return (base + delta).takeIf { it >= Satang.ZERO }
    }
}
