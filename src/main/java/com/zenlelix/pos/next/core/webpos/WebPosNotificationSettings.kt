/*
 * Web POS alert preferences: popups and sound default on, volume 0.8.
 */
package com.zenlelix.pos.next.core.webpos

data class WebPosNotificationSettings(
    val popupEnabled: Boolean = true,
    val soundEnabled: Boolean = true,
    val soundVolume: Float = 0.8f
)
