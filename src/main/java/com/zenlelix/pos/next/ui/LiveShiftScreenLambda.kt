package com.zenlelix.pos.next.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.webpos.WebPosSession

/**
 * Composable content lambda of LiveShiftScreen; forwards its captured values to the screen's body
 * function. It is not itself a composable function type: a class implementing one gets no working
 * bridge method at run time, so the screen calls invoke.
 */
class LiveShiftScreenLambda(
    private val session: WebPosSession,
    private val isEnabled: Boolean,
    private val onDismiss: () -> Unit,
    private val openingCash: MutableState<String>,
    private val refusal: MutableState<String?>,
    private val isReadOnly: Boolean,
    private val amount: Satang,
    private val onValueChange: (String) -> Unit,
    private val label: String,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
) {
    /**
     * Arguments are passed by position, so their order must match the body function's parameters.
     * Swapping two values of the same type, such as onDismiss, onConfirm and onCancel, would still
     * compile.
     */
    @Composable
    fun invoke() = LiveShiftOpeningForm(
        session,
        isEnabled,
        onDismiss,
        openingCash,
        refusal,
        isReadOnly,
        amount,
        onValueChange,
        label,
        onConfirm,
        onCancel,
    )
}

/** The opening cash of the shift screen, its refusal, the button that opens the shift and the one that stays in the menus. */
@Composable
internal fun LiveShiftOpeningForm(
    session: WebPosSession,
    isEnabled: Boolean,
    onDismiss: () -> Unit,
    openingCash: MutableState<String>,
    refusal: MutableState<String?>,
    isReadOnly: Boolean,
    amount: Satang,
    onValueChange: (String) -> Unit,
    label: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    BackHandler(enabled = isEnabled, onBack = onDismiss)
    Text("${session.cashierName} · ${session.branchName} · เครื่อง ${session.deviceCode}", fontSize = 13.sp, color = Color(0xFF71849B))
    OutlinedTextField(
        value = openingCash.value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = isEnabled,
        readOnly = isReadOnly,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
    refusal.value?.let { Text(it, color = Color(0xFFD92D45), fontSize = 13.sp) }
    EntryButton(!isEnabled, "เปิดกะ ฿${baht(amount)}", onConfirm)
    TextButton(onCancel, enabled = isEnabled, content = `ComposableSingletons$MobilePosLiveScreenKt`.`getLambda$_308587706$app`())
}
