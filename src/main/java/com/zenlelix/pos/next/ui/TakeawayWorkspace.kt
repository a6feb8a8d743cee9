/*
 * Groups the Compose state of one takeaway sale, from cart and discount to payment and saving
 * status, so readers recompose on change.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf

import com.zenlelix.pos.next.core.webpos.NativeMenuSelection

import java.util.UUID

class TakeawayWorkspace {
    val cart = mutableStateMapOf<String, Int>()
    val configuredSelections = mutableStateMapOf<String, NativeMenuSelection>()
    val configuredPrices = mutableStateMapOf<String, Long>()
    val discount = mutableStateOf(PosDiscount())
    val showCart = mutableStateOf(false)
    val showMethods = mutableStateOf(false)
    val selectedMethod = mutableStateOf(PreviewPayment.Cash)
    /**
     * Null means no payment is set yet, whereas selectedMethod starts at Cash.
     */
    val payment = mutableStateOf<PreviewPayment?>(null)
    val cashInput = mutableStateOf("")
    /**
     * A fresh random UUID per workspace identifies the current bill.
     */
    val activeBillId = mutableStateOf(UUID.randomUUID().toString())
    val activeHeldId = mutableStateOf<String?>(null)
    val saving = mutableStateOf(false)
    val saveError = mutableStateOf<String?>(null)
    val paymentFeedback = mutableStateOf("idle")
}
