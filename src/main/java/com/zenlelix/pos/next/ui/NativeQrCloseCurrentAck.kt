/*
 * Confirms an acknowledgement in NativeQrAlertStore for a session, keyed by the event's id.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.NativeQrAlertStore
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebQrActivityEvent

internal fun NativeQrAlertStore.confirmCurrentAck(
    session: WebPosSession,
    event: WebQrActivityEvent
) {
    // Only the event id reaches confirmedAck; other event fields are not used.
    confirmedAck(session, event.id)
}
