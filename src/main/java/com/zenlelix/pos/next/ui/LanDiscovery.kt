/*
 * Passes the port from the given state to NativePrinterDiscovery.lan and returns its candidates;
 * text that is not an integer becomes 9100.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.print.NativePrinterCandidate
import com.zenlelix.pos.next.core.print.NativePrinterDiscovery

internal suspend fun lanDiscovery(lanPort: MutableState<String>): List<NativePrinterCandidate> =
    NativePrinterDiscovery.lan(lanPort.value.toIntOrNull() ?: 9100)
