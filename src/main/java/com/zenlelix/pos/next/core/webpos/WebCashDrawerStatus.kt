package com.zenlelix.pos.next.core.webpos

/** Browser-side view of the cash-drawer configuration and status. */
data class WebCashDrawerStatus(
    val configured: Boolean,
    val ready: Boolean,
    val reason: String,
    val selectedMode: String?,
    val printerName: String?,
) {
    /**
     * Visible only when configured and ready; reason and selectedMode never affect it.
     */
    val visible: Boolean get() = configured && ready
}
