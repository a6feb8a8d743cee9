/*
 * Outcome of a table move: source, target, bill session, optional order and moved flag.
 */
package com.zenlelix.pos.next.core.webpos

data class WebTableMoveResult(
    val sourceId: String,
    val targetId: String,
    val billSessionId: String,
    val orderId: String?,
    val moved: Boolean
)
