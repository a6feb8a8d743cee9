/*
 * A preview catalog item with string-resource name and category, integer price, colour and marker.
 */
package com.zenlelix.pos.next.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

internal data class PreviewProduct(
    val id: String,
    @param:StringRes val nameRes: Int,
    @param:StringRes val categoryRes: Int,
    val price: Int,
    val color: Color,
    val marker: String
)
