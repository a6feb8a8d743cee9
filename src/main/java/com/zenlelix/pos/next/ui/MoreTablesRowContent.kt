package com.zenlelix.pos.next.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zenlelix.pos.next.core.webpos.WebDiningTable
import com.zenlelix.pos.next.core.webpos.WebTableZone

/**
 * Draws one table row from items at the given index.
 */
internal class MoreTablesRowContent(
    private val items: List<WebDiningTable>,
    private val zoneById: Map<String, WebTableZone>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val table = items[index]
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
}
