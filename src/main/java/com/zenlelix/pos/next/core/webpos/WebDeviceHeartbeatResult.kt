/*
 * Pairs a heartbeat's status and summary with the device actions still pending.
 */
package com.zenlelix.pos.next.core.webpos

data class WebDeviceHeartbeatResult(
    val status: String,
    val summary: String,
    val pendingActions: List<WebDeviceAction>,
)
