/*
 * Returns a handler that writes this group into the shared category selection.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState

internal fun CategorySelectAction(
    group: String,
    category: MutableState<String>,
): () -> Unit = {
    category.value = group
}
