package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebCreatedOrder
import com.zenlelix.pos.next.core.webpos.WebPosSession

/**
 * Records only the created order's id and number against the bill.
 */
suspend fun notifyOrderCreated(
    journal: LiveSaleJournal,
    session: WebPosSession,
    billId: String,
    order: WebCreatedOrder,
) = journal.orderCreated(session, billId, order.id, order.orderNo)
