/*
 * Holds one web order's ids, status text, optional shift, Satang totals and creation time in
 * milliseconds.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang

data class WebOrderSnapshot(
    val id: String,
    val orderNo: String,
    val status: String,
    val shiftId: String?,
    val total: Satang,
    val paidTotal: Satang,
    val createdAtMs: Long,
)
