/*
 * Stores next as this session's pending events, the same call closeCurrentAlert ends with.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.NativeQrAlertStore
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebQrActivityEvent

internal fun savePendingAlerts(
    store: NativeQrAlertStore,
    session: WebPosSession,
    next: List<WebQrActivityEvent>,
) = store.savePending(session, next)
