package com.zenlelix.pos.next.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.zenlelix.pos.next.core.mdm.NativeDeviceManagementRuntime
import com.zenlelix.pos.next.core.security.NativeAndroidDeveloperGuard
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSubscriptionRuntime
import kotlinx.coroutines.delay

/**
 * The live root's locks over whatever step shows, for a signed-in session: the store's package
 * (except on its billing page), the device while device management holds it locked, and the
 * store's Android developer policy; and, signed in or not, the stable-update prompt.
 */
@Composable
internal fun MobilePosLiveLocks(
    client: WebPosClient,
    session: WebPosSession?,
    subscriptionRuntime: MutableState<WebSubscriptionRuntime?>,
    onBillingPage: Boolean,
    allowApkInstall: Boolean,
    onBilling: () -> Unit,
) {
    val ctx = LocalContext.current
    // Each return to the app reads the device's developer settings again, and the store's policies.
    val developerSignals = remember { mutableStateOf(NativeAndroidDeveloperGuard.inspect(ctx)) }
    val resumes = remember { mutableIntStateOf(0) }
    LifecycleResumeEffect(Unit) {
        developerSignals.value = NativeAndroidDeveloperGuard.inspect(ctx)
        resumes.intValue += 1
        onPauseOrDispose {}
    }

    // The package is read at each session, each return to the app and each refresh IT sends the
    // device, and every 5 seconds while it locks the app, until IT confirms it.
    val refresh by NativeDeviceManagementRuntime.refreshRevision.collectAsState()
    LaunchedEffect(session?.id, resumes.intValue, refresh) {
        val current = session ?: return@LaunchedEffect
        while (true) {
            runCatching { subscriptionRuntime.value = client.subscriptionRuntime(current) }
            if (subscriptionRuntime.value?.let { it.locked && !it.exempt } != true) break
            delay(5_000)
        }
    }
    val deviceLocked by NativeDeviceManagementRuntime.deviceLocked.collectAsState()

    // The Android policy is kept per tenant and read at each session and each return to the app;
    // while it was never read it is null, and it is asked for every 5 seconds.
    val developerPolicy = remember(session?.id) { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(session?.id, resumes.intValue) {
        val current = session ?: return@LaunchedEffect
        developerPolicy.value = NativeAndroidDeveloperGuard.cachedEnabled(ctx, current.tenantId)
        while (true) {
            runCatching { rememberDeveloperGuardEnabled(ctx, current, client.androidDeveloperPolicyEnabled(current)) }
            developerPolicy.value = NativeAndroidDeveloperGuard.cachedEnabled(ctx, current.tenantId)
            if (developerPolicy.value != null) break
            delay(5_000)
        }
    }

    if (session != null) {
        if (!onBillingPage) NativeSubscriptionLockDialog(subscriptionRuntime.value, onBilling)
        if (deviceLocked) NativeMdmDeviceLockDialog()
        when (developerPolicy.value) {
            null -> NativeDeveloperPolicyLoadingDialog()
            true -> NativeDeveloperGuardDialog(developerSignals.value)
            false -> Unit
        }
    }
    NativeStableUpdateOverlay(allowApkInstall)
}
