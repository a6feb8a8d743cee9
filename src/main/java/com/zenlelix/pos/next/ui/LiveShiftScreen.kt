package com.zenlelix.pos.next.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.webpos.WebPosSession

/**
 * The shift screen of a session without a shift that goes to sell: its opening cash opens the
 * shift through onOpen, or the cashier stays in the menus without one. Opening cash left empty or
 * not a number is refused here; error is the failure of the last opening.
 */
@Composable
internal fun LiveShiftScreen(
    session: WebPosSession,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onOpen: (Satang) -> Unit,
    onCancel: () -> Unit,
) {
    val openingCash = remember { mutableStateOf("") }
    val refusal = remember { mutableStateOf<String?>(null) }
    val amount = openingCash.value.takeIf { it.isNotBlank() }?.let(::moreCashOf)
    EntryStep("เปิดกะ", error) {
        LiveShiftScreenLambda(
            session, !busy, onDismiss, openingCash, refusal, !session.canOpenShift, amount ?: Satang.ZERO,
            { openingCash.value = it.take(12); refusal.value = null }, "เงินทอนเริ่มต้น (บาท)",
            { if (amount == null) refusal.value = "กรุณาระบุเงินทอนเริ่มต้นเป็นตัวเลข" else onOpen(amount) }, onCancel,
        ).invoke()
    }
}
