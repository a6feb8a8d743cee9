/*
 * Reads and writes QR notification settings in private shared preferences, one key per field of
 * the form tenantId:branchId:field. Reading fills missing values with defaults, and both reading
 * and writing clamp the volume to the range 0 to 1.
 */
package com.zenlelix.pos.next.core.webpos

import android.content.Context

/** Stores the native QR notification settings per tenant and branch. */
internal class NativeQrNotificationPreferences(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "zenlelix_native_qr_notification_policy_v1",
        Context.MODE_PRIVATE,
    )

    fun read(tenantId: String, branchId: String): WebPosNotificationSettings {
        val scopedPrefix = prefix(tenantId, branchId)
        // Unsaved fields fall back to popup on, sound on and volume 0.8; a stored volume of 1.4
        // comes back as 1.0.
        return WebPosNotificationSettings(
            popupEnabled = prefs.getBoolean("$scopedPrefix:popup", true),
            soundEnabled = prefs.getBoolean("$scopedPrefix:sound", true),
            soundVolume = prefs.getFloat("$scopedPrefix:volume", 0.8f).coerceIn(0f, 1f),
        )
    }

    fun save(
        tenantId: String,
        branchId: String,
        settings: WebPosNotificationSettings,
    ) {
        val scopedPrefix = prefix(tenantId, branchId)
        val saved = prefs.edit()
            .putBoolean("$scopedPrefix:popup", settings.popupEnabled)
            .putBoolean("$scopedPrefix:sound", settings.soundEnabled)
            .putFloat("$scopedPrefix:volume", settings.soundVolume.coerceIn(0f, 1f))
            .commit()
        // commit writes synchronously and returns whether the write succeeded, so a failed write
        // throws IllegalStateException here rather than passing unnoticed.
        check(saved)
    }

    private fun prefix(tenantId: String, branchId: String): String =
        "$tenantId:$branchId"
}
