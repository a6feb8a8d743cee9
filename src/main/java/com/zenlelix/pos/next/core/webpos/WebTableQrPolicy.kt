/*
 * Immutable value with a table's identifiers, a mode string and a nullable minute count.
 */
package com.zenlelix.pos.next.core.webpos

data class WebTableQrPolicy(
    val tableId: String,
    val tableCode: String,
    val tableName: String,
    val mode: String,
    val ttlMinutes: Int?
)
