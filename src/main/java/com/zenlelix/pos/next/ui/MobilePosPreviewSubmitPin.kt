/*
 * Sends the store code and PIN to the gateway and waits for the result, then resets the form: the
 * PIN is cleared and hidden, submitting is turned off, the message comes from the result, and the
 * flow moves to the Counter step with the first preview counter.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.auth.AuthAttemptResult
import com.zenlelix.pos.next.auth.AuthCredentials
import com.zenlelix.pos.next.auth.NativeAuthGateway

internal suspend fun submitPin(
    gateway: NativeAuthGateway,
    realSessionStartedMessage: String,
    gatewayDisabledMessage: String,
    storeCodeState: MutableState<String>,
    employeePinState: MutableState<String>,
    isPinVisibleState: MutableState<Boolean>,
    isSubmittingState: MutableState<Boolean>,
    messageState: MutableState<String>,
    counterState: MutableState<PreviewCounter>,
    stepState: MutableState<PosPreviewStep>,
) {
    val result =
        gateway.authenticate(
            AuthCredentials(
                storeCode =
                    storeCodeState.value
                        .trim(),
                employeePin = employeePinState.value,
            ),
        )
    // The PIN is cleared for every result, so a rejected attempt needs the PIN typed again.
    employeePinState.value = ""
    isPinVisibleState.value = false
    isSubmittingState.value = false
    messageState.value =
        when (result) {
            is AuthAttemptResult.Success -> realSessionStartedMessage
            is AuthAttemptResult.Rejected -> result.message
            is AuthAttemptResult.BackendUnavailable -> gatewayDisabledMessage
        }
    counterState.value = previewCounters.first()
    stepState.value = PosPreviewStep.Counter
}
