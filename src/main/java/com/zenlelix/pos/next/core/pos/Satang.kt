/*
 * Holds a money amount as a whole count of hundredths in a Long, so arithmetic throws
 * ArithmeticException on overflow instead of wrapping, and converts to and from two-decimal text.
 */
package com.zenlelix.pos.next.core.pos

import java.math.BigDecimal
import java.math.RoundingMode

@JvmInline
value class Satang private constructor(val value: Long) : Comparable<Satang> {
  operator fun plus(other: Satang): Satang =
    Satang(Math.addExact(value, other.value))

  operator fun minus(other: Satang): Satang =
    Satang(Math.subtractExact(value, other.value))

  operator fun times(quantity: Int): Satang =
    Satang(Math.multiplyExact(value, quantity.toLong()))

  override fun compareTo(other: Satang): Int =
    value.compareTo(other.value)

  /**
   * A value of 1250 prints as "12.50".
   */
  fun bahtText(): String =
    BigDecimal.valueOf(value, 2).toPlainString()

  companion object {
    val ZERO = Satang(0)

    fun of(value: Long): Satang = Satang(value)

    // Text needing rounding, such as "1.005", throws, because setScale uses UNNECESSARY; "12.5"
    // becomes 1250.
    fun fromBaht(text: String): Satang {
      val amount = BigDecimal(text.trim())
        .setScale(2, RoundingMode.UNNECESSARY)
      return Satang(amount.movePointRight(2).longValueExact())
    }
  }
}
