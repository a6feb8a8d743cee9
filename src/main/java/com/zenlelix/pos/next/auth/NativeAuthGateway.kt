package com.zenlelix.pos.next.auth

/**
 * Signs an employee in to a store with the store code and PIN, and says how the attempt ended.
 */
interface NativeAuthGateway {
    suspend fun authenticate(credentials: AuthCredentials): AuthAttemptResult
}
