/*
 * Returns the settings device list for a session by delegating straight to the client, with no
 * filtering or error handling.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSettingsDevice

internal suspend fun fetchNativeDevices(
    client: WebPosClient,
    session: WebPosSession,
): List<WebSettingsDevice> {
    return client.settingsDevices(session)
}
