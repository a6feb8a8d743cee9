/*
 * Retires the current QR alert in the store, then replaces the stored pending list with next.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.NativeQrAlertStore
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebQrActivityEvent

internal fun closeCurrentAlert(
    store: NativeQrAlertStore,
    session: WebPosSession,
    current: WebQrActivityEvent,
    goToTable: Boolean,
    next: List<WebQrActivityEvent>,
) {
    store.markSeen(session, current.id)
    // Only events whose type is not "order" queue an ack carrying goToTable.
    if (current.type != "order") store.queueAck(session, current.id, goToTable)
    store.savePending(session, next)
}
