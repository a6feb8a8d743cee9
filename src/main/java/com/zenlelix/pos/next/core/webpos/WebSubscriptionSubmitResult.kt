/*
 * Holds a submission's outcome as its id, status and two flags.
 */
package com.zenlelix.pos.next.core.webpos

data class WebSubscriptionSubmitResult(
    val id: String,
    val status: String,
    val alreadySubmitted: Boolean,
    val provisionalAccessGranted: Boolean,
)
