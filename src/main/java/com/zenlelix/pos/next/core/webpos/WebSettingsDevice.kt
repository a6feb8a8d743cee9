/*
 * Immutable record of one device's settings; every field is required except lastSeenAt, which may
 * be null.
 */
package com.zenlelix.pos.next.core.webpos

data class WebSettingsDevice(
    val id: String,
    val branchId: String,
    val deviceCode: String,
    val deviceName: String,
    val deviceType: String,
    val status: String,
    val locked: Boolean,
    val counterName: String,
    val location: String,
    val lastSeenAt: String?,
)
