package com.zenlelix.pos.next.core.webpos

/** One recipe line: [quantity] of the ingredient [ingredientId] in [unit]. */
data class WebCatalogRecipeDraft(
    val ingredientId: String,
    val quantity: Double,
    val unit: String,
)
