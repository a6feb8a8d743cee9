/*
 * Draws one tappable row per printer candidate and, on a tap, passes that candidate and the shared
 * form state to applyNativePrinterCandidate. invoke reads the candidate at the given index and
 * compares its id with the current selection to pick the background tint. It then fills the row
 * with NativePrinterCandidateContent. The tap handler is a small class implementing () -> Unit
 * that holds the same state holders and is remembered per candidate.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenlelix.pos.next.core.print.NativePrinterCandidate

/**
 * Row content for printer candidates, looked up by position, so index must be within items. Every
 * row shares the same state holders, so a change made from one row shows in all rows. Like
 * ConfiguredPrinterItemContent, it is called through invoke from the list's own lambda.
 */
internal class NativePrinterCandidateItemContent(
    private val items: List<NativePrinterCandidate>,
    private val selected: MutableState<NativePrinterCandidate?>,
    private val mode: MutableState<String>,
    private val printerName: MutableState<String>,
    private val lanIp: MutableState<String>,
    private val lanPort: MutableState<String>,
    private val notice: MutableState<String?>,
    private val error: MutableState<String?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val candidate = items[index]
        // Matching is by id rather than by instance, so a rebuilt candidate object with the same
        // id still shows as selected. A null selection highlights no row.
        val isSelected = selected.value?.id == candidate.id
        Surface(
            modifier = Modifier.fillMaxWidth().clickable(
                onClick = remember(candidate) {
                    NativePrinterCandidateClickAction(
                        candidate = candidate,
                        selected = selected,
                        mode = mode,
                        printerName = printerName,
                        lanIp = lanIp,
                        lanPort = lanPort,
                        notice = notice,
                        error = error,
                    )
                }
            ),
            shape = RoundedCornerShape(15.dp),
            color = if (isSelected) Color(0xFFE8F2FF) else Color.White,
        ) {
            // Gets the same holders as the click action, so whatever the tap writes is what this
            // content reads back.
            NativePrinterCandidateContent(
                candidate = candidate,
                selected = selected,
                mode = mode,
                printerName = printerName,
                lanIp = lanIp,
                lanPort = lanPort,
                notice = notice,
                error = error,
            )
        }
    }
}

/**
 * Holds the state holders themselves rather than their values, so the delegated call writes into
 * the state that every row shares.
 */
private class NativePrinterCandidateClickAction(
    private val candidate: NativePrinterCandidate,
    private val selected: MutableState<NativePrinterCandidate?>,
    private val mode: MutableState<String>,
    private val printerName: MutableState<String>,
    private val lanIp: MutableState<String>,
    private val lanPort: MutableState<String>,
    private val notice: MutableState<String?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // All work on a tap is delegated here; this class only carries the arguments.
        applyNativePrinterCandidate(
            candidate = candidate,
            selected = selected,
            mode = mode,
            printerName = printerName,
            lanIp = lanIp,
            lanPort = lanPort,
            notice = notice,
            error = error,
        )
    }
}
