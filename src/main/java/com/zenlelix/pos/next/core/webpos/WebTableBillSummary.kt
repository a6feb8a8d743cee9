/*
 * Bill summary with item count; session, order number and status may be null.
 */
package com.zenlelix.pos.next.core.webpos

data class WebTableBillSummary(
    val sessionId: String?,
    val orderNo: String?,
    val status: String?,
    val itemCount: Int
)
