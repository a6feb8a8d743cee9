/*
 * Records cursor for this session; readAlertCursor reads the session's value through store.cursor.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.NativeQrAlertStore
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal fun setAlertCursor(store: NativeQrAlertStore, session: WebPosSession, cursor: String) =
    store.setCursor(session, cursor)
