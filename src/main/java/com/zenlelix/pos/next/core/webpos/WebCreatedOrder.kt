package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang

/** An order as reported back after it was created. */
data class WebCreatedOrder(
    val id: String,
    val orderNo: String,
    val status: String,
    val total: Satang,
)
