/*
 * Builds a NativeProductOptionConfig for one product from a JSON payload whose maps are keyed by
 * product id: modifier groups come from "modifier_groups_by_product" and recipe ingredients from
 * "ingredients_by_product". A missing map or array gives an empty list, and array entries that are
 * not objects are skipped. A missing required key (getString, getDouble) throws JSONException, and
 * a failed require throws IllegalArgumentException, so one bad group rejects the whole product.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang
import org.json.JSONArray
import org.json.JSONObject

fun parseNativeProductOptions(productId: String, data: JSONObject): NativeProductOptionConfig {
    val groups = data.optJSONObject("modifier_groups_by_product")?.optJSONArray(productId)?.jsonObjects().orEmpty()
        .map { groupObject ->
            val options = groupObject.optJSONArray("options")?.jsonObjects().orEmpty().map { option ->
                NativeModifierOption(
                    id = option.getString("id"),
                    name = option.getString("name"),
                    priceDelta = Satang.fromBaht(option.opt("price_delta")?.toString() ?: "0"),
                    isDefault = option.optBoolean("is_default", false),
                )
            }
            val selectionType = groupObject.optString("selection_type")
            // The group is rejected unless selection_type is exactly "single" or "multiple"; a
            // missing value reads as an empty string and fails.
            require(selectionType == "single" || selectionType == "multiple")
            // With no max_select, a single group allows 1 and a multiple group allows all of its
            // options, e.g. 3 for three options.
            val maxSelect = groupObject.optInt("max_select", if (selectionType == "single") 1 else options.size)
            // With no min_select, the minimum is 1 for a required group and 0 otherwise.
            val minSelect = groupObject.optInt("min_select", if (groupObject.optBoolean("is_required")) 1 else 0)
            require(maxSelect >= 0 && minSelect >= 0 && minSelect <= maxSelect)
            NativeModifierGroup(
                id = groupObject.getString("id"),
                name = groupObject.getString("name"),
                selectionType = selectionType,
                required = groupObject.optBoolean("is_required"),
                minSelect = minSelect,
                maxSelect = maxSelect,
                options = options,
            )
        }
    val baseRecipe = data.optJSONObject("ingredients_by_product")?.optJSONArray(productId)?.jsonObjects().orEmpty()
        .map { recipe ->
            NativeRecipeIngredient(
                id = recipe.getString("ingredient_id"),
                name = recipe.getString("name"),
                unit = recipe.optString("base_unit"),
                quantityPerItem = recipe.getDouble("quantity_per_item"),
            )
        }
    // Group ids must be unique within the product.
    require(groups.map { it.id }.distinct().size == groups.size)
    return NativeProductOptionConfig(productId, groups, baseRecipe)
}

/**
 * Uses optJSONObject so that non-object entries become null and are dropped.
 */
private fun JSONArray.jsonObjects(): List<JSONObject> =
    (0 until length()).mapNotNull { index -> optJSONObject(index) }
