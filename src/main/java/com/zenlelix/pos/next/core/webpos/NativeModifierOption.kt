/*
 * Describes one selectable modifier, with its price change as Satang and a default flag.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang

data class NativeModifierOption(
    val id: String,
    val name: String,
    val priceDelta: Satang,
    val isDefault: Boolean,
)
