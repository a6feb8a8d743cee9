/*
 * Saves server-supplied notification settings under the session's tenant and branch, the same key
 * loadAlertState reads them back by.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.NativeQrNotificationPreferences
import com.zenlelix.pos.next.core.webpos.WebPosNotificationSettings
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal fun savePolicy(
    policyStore: NativeQrNotificationPreferences,
    session: WebPosSession,
    server: WebPosNotificationSettings,
) = policyStore.save(session.tenantId, session.branchId, server)
