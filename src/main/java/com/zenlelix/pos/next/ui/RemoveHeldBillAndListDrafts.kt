package com.zenlelix.pos.next.ui

import com.zenlelix.pos.next.core.webpos.NativeHeldBillStore
import com.zenlelix.pos.next.core.webpos.WebPosSession

/** เรียก [NativeHeldBillStore.remove] แล้ว [NativeHeldBillStore.all]; คืนผลการลบ และรายการที่เหลือ (null ถ้าอ่านไม่สำเร็จ) */
suspend fun removeHeldBillAndListDrafts(store: NativeHeldBillStore, session: WebPosSession, heldId: String): Pair<Result<Unit>, List<NativeHeldBillStore.Draft>?> =
    runCatching { store.remove(session, heldId) } to runCatching { store.all(session) }.getOrNull()
