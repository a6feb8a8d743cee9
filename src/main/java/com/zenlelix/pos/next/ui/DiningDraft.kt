/*
 * Holds one dining draft as Compose snapshot state, so composables that read any field recompose
 * when it changes.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenlelix.pos.next.core.webpos.NativeMenuSelection

internal class DiningDraft {
    /**
     * These maps are observed per entry, so they are changed in place; each put or remove notifies
     * readers.
     */
    val items = mutableStateMapOf<String, Int>()
    val configuredSelections = mutableStateMapOf<String, NativeMenuSelection>()
    val configuredPrices = mutableStateMapOf<String, Long>()
    var uncertain by mutableStateOf(false)
    var busy by mutableStateOf(false)
    /**
     * The Map value itself is not observable, so only assigning a new map triggers recomposition.
     */
    var pendingQuantities by mutableStateOf<Map<String, Int>>(emptyMap())
    var requestId by mutableStateOf<String?>(null)
    var paymentRequestId by mutableStateOf<String?>(null)
    var paymentMethod by mutableStateOf<PreviewPayment?>(null)
    var cashInput by mutableStateOf("")
    var pendingKitchenOrderId by mutableStateOf<String?>(null)
    var discount by mutableStateOf<PosDiscount?>(null)
}
