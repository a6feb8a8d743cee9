/*
 * Pairs a web order snapshot with a receipt that may be null.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.offline.DemoSaleReceipt

data class WebOrderRecovery(
    val snapshot: WebOrderSnapshot,
    val receipt: DemoSaleReceipt?,
)
