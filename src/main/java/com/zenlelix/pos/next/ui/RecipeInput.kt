package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.WebCatalogRow

// Unit defaults to "piece" for countable base units, otherwise "gram".
internal data class RecipeInput(
    val ingredient: WebCatalogRow,
    val selected: Boolean = false,
    val quantity: String = "",
    val unit: String =
        if (ingredient.baseUnit.lowercase() in setOf("piece", "unit", "ลูก")) "piece" else "gram"
)
