package com.zenlelix.pos.next.auth

/**
 * Rejected carries the reason to show; BackendUnavailable says why no sign-in could be tried.
 */
sealed interface AuthAttemptResult {
    data object Success : AuthAttemptResult

    data class Rejected(val message: String) : AuthAttemptResult

    data class BackendUnavailable(val message: String) : AuthAttemptResult
}
