package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.NativeQrAlertStore
import com.zenlelix.pos.next.core.webpos.WebPosSession

/**
 * This session's stored cursor; null until the first one is saved.
 */
internal fun readAlertCursor(store: NativeQrAlertStore, session: WebPosSession): String? =
    store.cursor(session)
