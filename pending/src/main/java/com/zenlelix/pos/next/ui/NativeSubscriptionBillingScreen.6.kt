package com.zenlelix.pos.next.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSubscriptionSlip

// State setters used by the billing screen, and wrappers that forward to the billing composables.

private fun setCallbackSlugState(state: MutableState<String>, value: String) {
    // Writing the state makes any composable that reads it recompose.
    state.value = value
}

/**
 * Passing null clears the error message.
 */
private fun setErrorState(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Passing null clears the notice.
 */
private fun setNoticeState(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Passing null clears the slip.
 */
private fun setSlipState(state: MutableState<WebSubscriptionSlip?>, value: WebSubscriptionSlip?) {
    state.value = value
}

@Composable
internal fun billingEmptyContent(text: String) = BillingEmpty(text)


@Composable
internal fun billingMessageContent(text: String, error: Boolean) = BillingMessage(text, error)

@Composable
internal fun billingMetricContent(label: String, value: String) = BillingMetric(label, value)

/**
 * Forwards all four arguments unchanged and can only be called from another composable.
 */
@Composable
internal fun nativeSubscriptionBillingScreenContent(
    client: WebPosClient,
    session: WebPosSession,
    onExit: () -> Unit,
    onAction: (String) -> Unit
) = NativeSubscriptionBillingScreen(client, session, onExit, onAction)
