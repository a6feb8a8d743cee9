/*
 * Passes a bill's created-order details to LiveSaleJournal.orderCreated, taking either the raw id
 * and number or a WebCreatedOrder.
 */
package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebCreatedOrder
import com.zenlelix.pos.next.core.webpos.WebPosSession

/** เรียก [LiveSaleJournal.orderCreated] ให้บิล [billId] พร้อมรหัสและเลขออเดอร์ */
suspend fun notifyOrderCreated(liveJournal: LiveSaleJournal, liveSession: WebPosSession, billId: String, orderId: String, orderNo: String) =
    liveJournal.orderCreated(liveSession, billId, orderId, orderNo)

/**
 * Unpacks order.id and order.orderNo into the same journal call as the string overload.
 */
suspend fun notifyOrderCreated(
    journal: LiveSaleJournal,
    session: WebPosSession,
    billId: String,
    order: WebCreatedOrder,
) = journal.orderCreated(session, billId, order.id, order.orderNo)
