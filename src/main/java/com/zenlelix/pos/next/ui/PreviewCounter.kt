/*
 * Describes a preview counter, its operator and whether it is ready.
 */
package com.zenlelix.pos.next.ui

import androidx.annotation.StringRes

internal data class PreviewCounter(
    val id: String,
    @param:StringRes val titleRes: Int,
    val code: String,
    val operatorName: String,
    val isReady: Boolean
)
