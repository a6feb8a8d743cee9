/*
 * Returns a composable text label for one category group, white when the shared selection equals
 * that group and grey otherwise.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The state is read inside the lambda, so the label recomposes whenever the selection changes.
 */
internal fun CategoryLabel(
    group: String,
    category: MutableState<String>,
): @Composable () -> Unit = {
    Text(
        text = group,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        color = if (category.value == group) Color.White else Color(0xFF657790),
        fontSize = 12.sp,
    )
}
