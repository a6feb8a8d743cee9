/*
 * Carries one branch's popup, kitchen auto-send and kitchen auto-print settings, each as a plain
 * flag, an effective flag and a ForcedByIt flag, with no logic linking them.
 */
package com.zenlelix.pos.next.core.webpos

data class WebOrderKitchenPolicy(
    val branchId: String,
    val popupEnabled: Boolean,
    val kitchenAutoSendEnabled: Boolean,
    val kitchenAutoPrintEnabled: Boolean,
    val effectivePopupEnabled: Boolean,
    val effectiveKitchenAutoSendEnabled: Boolean,
    val effectiveKitchenAutoPrintEnabled: Boolean,
    val popupForcedByIt: Boolean,
    val sendForcedByIt: Boolean,
    val printForcedByIt: Boolean,
)
