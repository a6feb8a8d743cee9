package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.offline.DemoReceiptLine
import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebPosSession

/** เรียก [LiveSaleJournal.prepare]; ถ้าได้ false แปลว่าบิลนี้เคยส่งแล้ว จึงโยน IllegalStateException */
suspend fun prepareLiveSaleOrThrow(liveJournal: LiveSaleJournal, liveSession: WebPosSession, billId: String, snapshot: List<DemoReceiptLine>, total: Long, paid: Satang) =
    check(liveJournal.prepare(liveSession, billId, snapshot, Satang.of(total), paid)) { "บิลนี้เคยส่งแล้ว ตรวจสอบสถานะใน POS Web ก่อน" }
