/*
 * Bundles user rows with a device list and two permission flags for the whole list.
 */
package com.zenlelix.pos.next.core.webpos

data class WebPosUsersSnapshot(
    val items: List<WebPosUserRow>,
    val devices: List<WebSettingsDevice>,
    val canAdd: Boolean,
    val canDelete: Boolean,
)
