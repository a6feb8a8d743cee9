package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.offline.DemoReceiptLine
import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebPosSession

/** เรียก [LiveSaleJournal.prepare] แบบโอนเงิน (ยอดจ่ายเท่ายอดรวม); ถ้าได้ false จึงโยน IllegalStateException */
suspend fun prepareBankTransferSaleOrThrow(liveJournal: LiveSaleJournal, liveSession: WebPosSession, billId: String, snapshot: List<DemoReceiptLine>, total: Long) =
    check(liveJournal.prepare(liveSession, billId, snapshot, Satang.of(total), Satang.of(total), "bank_transfer")) { "บิลนี้เคยส่งแล้ว ต้อง Reconcile ด้วยรหัสเดิม" }
