/*
 * One web QR activity event for a table, with a subtotal that may be null.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang

data class WebQrActivityEvent(
    val id: String,
    val tableId: String,
    val tableCode: String,
    val type: String,
    val itemCount: Int,
    val subtotal: Satang?,
    val createdAt: String,
)
