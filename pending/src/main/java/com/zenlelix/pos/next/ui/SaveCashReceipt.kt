package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.offline.DemoReceiptLine
import com.zenlelix.pos.next.core.offline.DemoSaleLedger
import com.zenlelix.pos.next.core.offline.DemoSaleReceipt
import com.zenlelix.pos.next.core.pos.Satang

/** บันทึกใบเสร็จเงินสดผ่าน [DemoSaleLedger.saveCash] โดยใช้ชื่อจาก [mode] */
suspend fun saveCashReceipt(demoLedger: DemoSaleLedger, branchName: String, counterCode: String, mode: MockSaleMode, snapshot: List<DemoReceiptLine>, paid: Satang, billId: String): DemoSaleReceipt =
    demoLedger.saveCash(branchName, counterCode, mode.title, snapshot, paid, billId)
