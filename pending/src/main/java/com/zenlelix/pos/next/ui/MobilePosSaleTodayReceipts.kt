package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.offline.DemoSaleLedger
import com.zenlelix.pos.next.core.offline.DemoSaleReceipt

/**
 * Forwards its arguments unchanged and suspends for as long as ledger.today does.
 */
internal suspend fun todaySaleReceipts(
    ledger: DemoSaleLedger,
    branchName: String,
    counterCode: String
): List<DemoSaleReceipt> = ledger.today(branchName, counterCode)
