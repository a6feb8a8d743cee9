/*
 * Forwards a developer-guard flag to NativeAndroidDeveloperGuard, keyed by the active session's
 * tenant id.
 */
package com.zenlelix.pos.next.ui

import android.content.Context
import com.zenlelix.pos.next.core.security.NativeAndroidDeveloperGuard
import com.zenlelix.pos.next.core.webpos.WebPosSession

/**
 * Only tenantId is read from the session, and rememberEnabled's Boolean is returned unchanged.
 */
internal suspend fun rememberDeveloperGuardEnabled(
    ctx: Context,
    active: WebPosSession,
    enabled: Boolean,
): Boolean =
    NativeAndroidDeveloperGuard.rememberEnabled(
        ctx,
        active.tenantId,
        enabled,
    )
