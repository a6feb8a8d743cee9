/*
 * Returns the set of event ids the store holds as seen for this session.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.NativeQrAlertStore
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal fun readSeenAlerts(store: NativeQrAlertStore, session: WebPosSession): Set<String> =
    store.readSeen(session)
