/*
 * Answers every authentication attempt with BackendUnavailable and a fixed message, and does
 * nothing else with the credentials.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.auth.AuthAttemptResult
import com.zenlelix.pos.next.auth.AuthCredentials
import com.zenlelix.pos.next.auth.NativeAuthGateway

internal object PreviewNativeAuthGateway : NativeAuthGateway {
    override suspend fun authenticate(credentials: AuthCredentials): AuthAttemptResult =
        AuthAttemptResult.BackendUnavailable("Preview mock gateway only. No production auth request is sent.")
}
