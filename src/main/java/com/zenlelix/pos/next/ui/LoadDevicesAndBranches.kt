/*
 * Loads the device list and the branch snapshot concurrently in the given scope, then returns both
 * as a pair once each has finished.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSettingsBranchesSnapshot
import com.zenlelix.pos.next.core.webpos.WebSettingsDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun loadDevicesAndBranches(
    scope: CoroutineScope,
    client: WebPosClient,
    session: WebPosSession,
): Pair<List<WebSettingsDevice>, WebSettingsBranchesSnapshot> {
    // Both requests are started before either is awaited, so the two calls overlap.
    val devicesDeferred = scope.async { fetchNativeDevices(client, session) }
    val branchesDeferred = scope.async { fetchNativeBranchesSnapshot(client, session) }
    return devicesDeferred.await() to branchesDeferred.await()
}
