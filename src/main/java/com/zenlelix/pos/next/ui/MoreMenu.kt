/*
 * One menu entry: key, drawable icon, title texts, optional feature code and route, compared by
 * value.
 */
package com.zenlelix.pos.next.ui

import androidx.annotation.DrawableRes

internal data class MoreMenu(
    val key: String,
    @DrawableRes val iconRes: Int,
    val title: String,
    val subtitle: String,
    val featureCode: String?,
    val menuKey: String,
    val opticalRoute: String? = null,
)
