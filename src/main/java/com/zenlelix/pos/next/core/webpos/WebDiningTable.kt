package com.zenlelix.pos.next.core.webpos

/**
 * Status is an unchecked string, and no rule here ties sessionId or orderId to it. billNo is the
 * open bill's order number and activeOrders how many of its lines went to the kitchen.
 */
data class WebDiningTable(
    val id: String,
    val zoneId: String?,
    val code: String,
    val name: String,
    val capacity: Int,
    val status: String,
    val sessionId: String?,
    val orderId: String?,
    val zoneName: String = "",
    val section: String = "",
    val billNo: String? = null,
    val activeOrders: Int = 0,
)
