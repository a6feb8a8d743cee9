package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebPosSession

/** เรียก [LiveSaleJournal.confirmed] ให้บิล [billId] */
suspend fun confirmLiveSale(liveJournal: LiveSaleJournal, liveSession: WebPosSession, billId: String) = liveJournal.confirmed(liveSession, billId)
