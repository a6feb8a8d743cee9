/*
 * Describes a preview branch by id, name string resource and code.
 */
package com.zenlelix.pos.next.ui

import androidx.annotation.StringRes

internal data class PreviewBranch(
    val id: String,
    @param:StringRes val nameRes: Int,
    val code: String
)
