/*
 * Converts a percent or whole-unit discount typed at the till into a deduction in hundredths,
 * capped at the subtotal.
 */
package com.zenlelix.pos.next.ui

import java.math.BigDecimal
import java.math.RoundingMode

data class PosDiscount(val kind: String = "amount", val input: String = "") {
    /**
     * Bad input yields 0; e.g. subtotal 2000 at 15 percent gives 300, and amount 12.345 rounds
     * half-up to 1235.
     */
    fun amount(subtotal: Long): Long {
        if (subtotal <= 0L) return 0L
        val value = input.toBigDecimalOrNull() ?: return 0L
        if (kind !in setOf("percent", "amount") || value < BigDecimal.ZERO) return 0L
        val discount = when (kind) {
            "percent" -> {
                if (value > BigDecimal("100")) return 0
                BigDecimal(subtotal)
                    .multiply(value)
                    .divide(BigDecimal("100"), 0, RoundingMode.HALF_UP)
            }
            else -> value
                .multiply(BigDecimal(100))
                .setScale(0, RoundingMode.HALF_UP)
        }
        return discount.min(BigDecimal(subtotal)).toLong()
    }

    fun valid(subtotal: Long): Boolean {
        if (subtotal <= 0L || kind !in setOf("percent", "amount")) return false
        val value = input.toBigDecimalOrNull() ?: return false
        // Also fails when the discount equals the subtotal, so a 100 percent discount is invalid
        // even though amount() accepts it.
        return value >= BigDecimal.ZERO &&
            (kind != "percent" || value <= BigDecimal("100")) &&
            (kind != "amount" || value.multiply(BigDecimal(100)) <= BigDecimal(subtotal)) &&
            amount(subtotal) < subtotal
    }
}
