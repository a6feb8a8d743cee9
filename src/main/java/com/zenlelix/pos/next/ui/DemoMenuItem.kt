/*
 * Menu item value for the UI, with a Compose accent color and an optional image URL.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.ui.graphics.Color

data class DemoMenuItem(
    val id: String,
    val name: String,
    val category: String,
    val price: Long,
    val marker: String,
    val accent: Color,
    val imageUrl: String? = null,
)
