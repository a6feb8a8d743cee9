package com.zenlelix.pos.next.core.pos

/**
 * One line in a sale. unitPrice is in satang; quantity must be 1..9999.
 */
data class SaleLine(
    val productId: String,
    val name: String,
    val quantity: Int,
    val unitPrice: Satang,
) {
    init {
        require(productId.isNotBlank() && name.isNotBlank())
        require(quantity in 1..9999)
        require(unitPrice.compareTo(Satang.ZERO) >= 0)
    }

    val lineTotal: Satang get() = unitPrice.times(quantity)
}
