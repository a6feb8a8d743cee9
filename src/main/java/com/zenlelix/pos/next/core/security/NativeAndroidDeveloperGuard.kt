/*
 * Reads the device's global developer and debugging settings into an AndroidDeveloperSignals
 * value. It also stores a boolean per tenant in app-private shared preferences, keyed "policy:"
 * plus the tenant id.
 */
package com.zenlelix.pos.next.core.security

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

object NativeAndroidDeveloperGuard {
    fun inspect(context: Context): AndroidDeveloperSignals = AndroidDeveloperSignals(
        developerOptions = isOn(context, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED),
        usbDebugging = isOn(context, Settings.Global.ADB_ENABLED),
        wirelessDebugging = isOn(context, "adb_wifi_enabled")
    )

    /**
     * A setting counts as on only when it reads exactly 1. A missing setting falls back to 0, and
     * any exception yields false.
     */
    private fun isOn(context: Context, name: String): Boolean =
        runCatching { Settings.Global.getInt(context.contentResolver, name, 0) == 1 }.getOrDefault(false)

    private fun prefs(context: Context): SharedPreferences = context.applicationContext
        .getSharedPreferences("zenlelix_android_developer_guard_v1", Context.MODE_PRIVATE)

    /**
     * Returns null when nothing is stored for this tenant, so an unknown policy differs from an
     * explicit false.
     */
    fun cachedEnabled(context: Context, tenantId: String): Boolean? {
        val key = "policy:$tenantId"
        val current = prefs(context)
        return if (current.contains(key)) current.getBoolean(key, false) else null
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    fun rememberEnabled(context: Context, tenantId: String, enabled: Boolean): Boolean =
        prefs(context).edit().putBoolean("policy:$tenantId", enabled).commit()
}
