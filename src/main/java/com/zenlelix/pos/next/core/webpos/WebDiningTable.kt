package com.zenlelix.pos.next.core.webpos

/**
 * Status is an unchecked string, and no rule here ties sessionId or orderId to it.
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
)
