/*
 * Decides which tabs, pages and bill actions a role may use; roles are trimmed and lowercased
 * first, and any role outside the privileged set counts as staff.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.compositionLocalOf
import java.util.Locale

/**
 * An empty default is not in privilegedNativeRoles, so with no provider the UI treats the user as
 * staff.
 */
val LocalNativePosRole = compositionLocalOf { "" }

private val privilegedNativeRoles = setOf("owner", "manager", "it_admin")

fun isNativeStaff(role: String): Boolean =
    role.trim().lowercase(Locale.ROOT) !in privilegedNativeRoles

fun nativeTabVisible(role: String, tab: String): Boolean =
    !isNativeStaff(role) || tab !in setOf("settings", "report")

fun nativeMoreVisible(role: String, page: String): Boolean =
    !isNativeStaff(role) || page in setOf("hub", "shift")

/**
 * "it_admin" is missing here, so it sees every tab but cannot modify bills; " Manager " normalizes
 * to "manager" and returns true.
 */
fun nativeCanModifyBills(role: String): Boolean =
    role.trim().lowercase(Locale.ROOT) in setOf("owner", "manager")
