/*
 * A batch of QR activity events with cursor and server time strings.
 */
package com.zenlelix.pos.next.core.webpos

data class WebQrActivityPage(
    val events: List<WebQrActivityEvent>,
    val cursor: String,
    val serverTime: String,
)
