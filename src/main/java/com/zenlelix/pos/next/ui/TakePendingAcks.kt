/*
 * Returns at most the first five ack entries, id to flag; fewer when fewer are stored.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.NativeQrAlertStore
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal fun takePendingAcks(
    store: NativeQrAlertStore,
    session: WebPosSession,
): List<Map.Entry<String, Boolean>> = store.readAcks(session).entries.take(5)
