/*
 * Loads the branch notification settings and this session's pending QR events as one pair,
 * settings first.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.NativeQrAlertStore
import com.zenlelix.pos.next.core.webpos.NativeQrNotificationPreferences
import com.zenlelix.pos.next.core.webpos.WebPosNotificationSettings
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebQrActivityEvent

/**
 * Settings are keyed by tenant and branch only, but pending events by the whole session.
 */
internal fun loadAlertState(
    policyStore: NativeQrNotificationPreferences,
    session: WebPosSession,
    store: NativeQrAlertStore,
): Pair<WebPosNotificationSettings, List<WebQrActivityEvent>> =
    policyStore.read(session.tenantId, session.branchId) to store.readPending(session)
