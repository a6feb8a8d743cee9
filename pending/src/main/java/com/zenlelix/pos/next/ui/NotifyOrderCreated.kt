package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebPosSession

/** เรียก [LiveSaleJournal.orderCreated] ให้บิล [billId] พร้อมรหัสและเลขออเดอร์ */
suspend fun notifyOrderCreated(liveJournal: LiveSaleJournal, liveSession: WebPosSession, billId: String, orderId: String, orderNo: String) =
    liveJournal.orderCreated(liveSession, billId, orderId, orderNo)
