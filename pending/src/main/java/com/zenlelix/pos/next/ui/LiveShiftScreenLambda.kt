package com.zenlelix.pos.next.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.webpos.WebPosSession

/**
 * Composable content lambda of LiveShiftScreen; forwards its captured values
 * together with the composer and change flags to the screen's body function.
 */
class LiveShiftScreenLambda(
    private val session: WebPosSession,
    private val isEnabled: Boolean,
    private val onDismiss: () -> Unit,
    private val expandedState: MutableState<*>,
    private val selectedState: MutableState<*>,
    private val isReadOnly: Boolean,
    private val amount: Satang,
    private val onValueChange: (Any?) -> Unit,
    private val label: String,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments are passed by position, so their order must match the body function's parameters.
     * Swapping two values of the same type, such as onDismiss, onConfirm and onCancel, would still
     * compile. The composer and change flags always go last.
     */
    override fun invoke(composer: Composer, changed: Int) = `LiveShiftScreen$lambda$7`(
        session,
        isEnabled,
        onDismiss,
        expandedState,
        selectedState,
        isReadOnly,
        amount,
        onValueChange,
        label,
        onConfirm,
        onCancel,
        composer,
        changed,
    )
}
