/*
 * Fetches the branch settings snapshot for a session by delegating straight to the client, with no
 * caching or error handling.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSettingsBranchesSnapshot

internal suspend fun fetchNativeBranchesSnapshot(
    client: WebPosClient,
    session: WebPosSession,
): WebSettingsBranchesSnapshot {
    return client.settingsBranchesSnapshot(session)
}
