/*
 * Edits cash-tender text typed on a keypad and turns it into Satang. append builds the text key by
 * key within seven whole-baht digits and two decimals, and the other methods read that text
 * through money.
 */
package com.zenlelix.pos.next.core.pos

import java.math.BigDecimal

/** Pure cash-entry rules. */
object CashTenderInput {
    private const val MAX_BAHT_DIGITS = 7

    fun append(current: String, key: String): String {
        val base = current.ifBlank { "0" }
        return when {
            key == "C" || key == "ล้าง" -> "0"
            key == "⌫" -> base.dropLast(1).ifBlank { "0" }
            key == "." -> if (base.contains(".")) base else "$base."
            key == "00" -> append(append(base, "0"), "0")
            key in "0".."9" -> {
                // A lone 0 is replaced, so 0 then 5 gives 5, while 0. then 5 gives 0.5.
                val next = if (base == "0") key else "$base$key"
                val whole = next.substringBefore('.')
                val decimals = if (next.contains('.')) next.substringAfter('.') else ""
                // Over-limit input keeps the old text: 1234567 plus 8 stays 1234567.
                if (whole.length <= MAX_BAHT_DIGITS && decimals.length <= 2) next else base
            }
            else -> base
        }
    }

    /** Converts display text to money. */
    fun money(input: String): Satang =
        Satang.fromBaht(input.trimEnd('.').ifBlank { "0" })

    /**
     * Strips zeros and then a trailing point, so 120.50 becomes 120.5 and 120.00 becomes 120.
     */
    fun setToDue(due: Satang): String = due.bahtText().trimEnd('0').trimEnd('.')

    fun addAmount(current: String, baht: Int): String {
        require(baht > 0)
        val amount = money(current).plus(Satang.of(baht * 100L))
        val maxExclusive = BigDecimal.TEN.pow(MAX_BAHT_DIGITS)
        // Same seven-digit ceiling as append; exceeding it throws.
        require(BigDecimal(amount.bahtText()) < maxExclusive)
        return BigDecimal(amount.bahtText()).stripTrailingZeros().toPlainString()
    }

    /**
     * A zero due is never sufficient.
     */
    fun isSufficient(current: String, due: Satang): Boolean =
        money(current).compareTo(due) >= 0 &&
            due.compareTo(Satang.ZERO) > 0
}
