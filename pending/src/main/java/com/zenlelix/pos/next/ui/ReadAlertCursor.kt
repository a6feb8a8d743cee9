package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.NativeQrAlertStore
import com.zenlelix.pos.next.core.webpos.WebPosSession

/**
 * Returns this session's stored cursor as a non-null String.
 */
private fun readAlertCursor(store: NativeQrAlertStore, session: WebPosSession): String =
    store.cursor(session)
