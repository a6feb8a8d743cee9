/*
 * Passes one acknowledged event id for this session to the store's confirmedAck.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.NativeQrAlertStore
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal fun confirmAck(store: NativeQrAlertStore, session: WebPosSession, id: String) =
    store.confirmedAck(session, id)
