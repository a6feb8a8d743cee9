/*
 * Builds a click handler that, when invoked, stores the given group as the selected category.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState

fun categoryAction(group: String, category: MutableState<String?>): () -> Unit = { category.value = group }
