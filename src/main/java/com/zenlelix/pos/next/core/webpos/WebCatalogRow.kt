package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang

/**
 * One item row in the web catalog. Given only id and name, it is active, in mode "unit_only",
 * priced zero, with no stock figure or special price.
 */
data class WebCatalogRow(
    val id: String,
    val name: String,
    val sku: String = "",
    val category: String = "",
    val price: Satang = Satang.ZERO,
    /** null = no stock figure for this item. */
    val stock: Double? = null,
    /** Units sold in the last 30 days (null = not reported). */
    val sold30d: Int? = null,
    val baseUnit: String = "",
    val reorderLevel: Double = 0.0,
    val avgUnitCost: Double = 0.0,
    /** Latest purchase unit cost. */
    val lastPurchaseUnitCost: Double = 0.0,
    val mode: String = "unit_only",
    val active: Boolean = true,
    val recommended: Boolean = false,
    /** Special price; null = no special price, [price] applies. */
    val specialPrice: Satang? = null,
    /** Time of the last update (may be empty). */
    val updatedAt: String = "",
)
