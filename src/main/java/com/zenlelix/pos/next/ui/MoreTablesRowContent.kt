/*
 * Renders one dining-table entry by reading items[index] and passing four text cells, each paired
 * with a number, to TableRow. Zone names are resolved through zoneById.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.Composable

import com.zenlelix.pos.next.core.webpos.WebDiningTable
import com.zenlelix.pos.next.core.webpos.WebTableZone

@Composable
internal fun MoreTablesRowContent(
    items: List<WebDiningTable>,
    zoneById: Map<String, WebTableZone>,
    index: Int,
) {
    val table = items[index]
    // A blank code falls back to the name, and a missing or unknown zone shows "-". A status not
    // matched below is shown unchanged.
    TableRow(
        listOf(
            table.code.ifBlank { table.name } to 1.2f,
            (table.zoneId?.let { zoneById[it]?.name } ?: "-") to 1.1f,
            table.capacity.toString() to 0.65f,
            when (table.status) {
                "available" -> "ว่าง"
                "occupied" -> "มีลูกค้า"
                "reserved" -> "จอง"
                "pending_payment" -> "รอชำระ"
                "inactive" -> "ปิด"
                else -> table.status
            } to 1f,
        ),
    )
}
