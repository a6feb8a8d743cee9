/*
 * Keeps a blocked flag for one device in private shared preferences, with the key scoped by
 * tenant, branch and device code.
 */
package com.zenlelix.pos.next.core.mdm

import android.content.Context

class NativeDeviceLockStore(
    context: Context,
    tenantId: String,
    branchId: String,
    deviceCode: String,
) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "zenlelix_native_mdm_lock_v1",
        Context.MODE_PRIVATE,
    )
    private val key = "blocked:$tenantId:$branchId:$deviceCode"

    fun isLocked(): Boolean {
        // Reads as unlocked until a value has been stored.
        return prefs.getBoolean(key, false)
    }

    /**
     * commit writes synchronously and returns whether the value reached storage.
     */
    fun setLocked(value: Boolean): Boolean {
        return prefs.edit()
            .putBoolean(key, value)
            .commit()
    }
}
