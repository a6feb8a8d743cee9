/*
 * Records which sales modes are switched on and answers lookups by mode string.
 */
package com.zenlelix.pos.next.core.webpos

data class WebPosSalesModes(
    val takeaway: Boolean,
    val dineIn: Boolean,
    val buffetTable: Boolean,
    val delivery: Boolean,
    val generalSale: Boolean,
    val opticalRetail: Boolean,
) {
    /**
     * Both "takeaway" and "home" map to the takeaway flag; any other string, including other
     * casing, yields false.
     */
    fun enabled(mode: String): Boolean =
        when (mode) {
            "takeaway", "home" -> takeaway
            "dine_in" -> dineIn
            "buffet_table" -> buffetTable
            "delivery" -> delivery
            "general_sale" -> generalSale
            "optical_retail" -> opticalRetail
            else -> false
        }
}
