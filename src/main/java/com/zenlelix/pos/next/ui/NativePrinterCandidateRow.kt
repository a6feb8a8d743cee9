/*
 * Draws one selectable row for a printer candidate: its name and a mode and address caption on the
 * left, a radio button on the right. The button shows as checked when the shared selected state
 * holds a candidate with the same id. Tapping it passes every form state together with this
 * candidate to applyNativePrinterCandidate, which sets the resulting values.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenlelix.pos.next.core.print.NativePrinterCandidate

@Composable
internal fun NativePrinterCandidateContent(
    candidate: NativePrinterCandidate,
    selected: MutableState<NativePrinterCandidate?>,
    mode: MutableState<String>,
    printerName: MutableState<String>,
    lanIp: MutableState<String>,
    lanPort: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the radio button leaves, so the button
        // sits at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(candidate.name, color = printerInk, fontWeight = FontWeight.Bold)
            Text(
                "${candidate.mode.uppercase()}${candidate.ipAddress?.let { " · $it:${candidate.port ?: 9100}" } ?: ""}",
                color = printerMuted,
                fontSize = 11.sp
            )
        }
        // Comparing ids rather than instances keeps the button checked for an equal candidate that
        // arrives as a new object.
        RadioButton(
            selected = selected.value?.id == candidate.id,
            onClick = {
                applyNativePrinterCandidate(selected, mode, printerName, lanIp, lanPort, notice, error, candidate)
            }
        )
    }
}
