/*
 * Result of a reconcile pass: recovered receipts, confirmed and cancelled counts, remaining
 * attempts, notes.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.offline.DemoSaleReceipt

data class LiveReconcileReport(val recoveredReceipts: List<DemoSaleReceipt>, val confirmedCount: Int, val cancelledCount: Int, val remaining: List<LiveSaleAttempt>, val notes: List<String>)
