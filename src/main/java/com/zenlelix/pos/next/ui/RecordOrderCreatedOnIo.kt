package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** เรียก [notifyOrderCreated] บน [Dispatchers.IO] */
suspend fun recordOrderCreatedOnIo(liveJournal: LiveSaleJournal, liveSession: WebPosSession, billId: String, orderId: String, orderNo: String) =
    withContext(Dispatchers.IO) { notifyOrderCreated(liveJournal, liveSession, billId, orderId, orderNo) }
