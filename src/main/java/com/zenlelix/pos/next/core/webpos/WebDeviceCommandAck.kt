/*
 * Reports whether a device command was applied, defaulting to the "executed" phase with no error
 * code or message.
 */
package com.zenlelix.pos.next.core.webpos

data class WebDeviceCommandAck(
    val id: String,
    val commandType: String,
    val applied: Boolean,
    val phase: String = "executed",
    val errorCode: String? = null,
    val errorMessage: String? = null,
)
