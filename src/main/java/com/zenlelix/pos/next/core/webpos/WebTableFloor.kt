/*
 * Pairs a list of table zones with a list of dining tables.
 */
package com.zenlelix.pos.next.core.webpos

data class WebTableFloor(
    val zones: List<WebTableZone>,
    val tables: List<WebDiningTable>
)
