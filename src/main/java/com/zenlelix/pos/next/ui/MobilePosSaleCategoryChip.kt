/*
 * Draws one category pill for a lazy row and switches it on tap. It looks up the category at the
 * given index and compares it with the shared selection state, which picks the gradient, text
 * colour and font weight. A tap writes that category into the shared state, so every chip reading
 * the state recomposes and the matching one draws as selected.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MobilePosSaleCategoryChip(
    private val categories: List<String>,
    private val categoryState: MutableState<String>
) {
@Composable
operator fun invoke(itemScope: LazyItemScope, idx: Int) {
                    // idx must be a valid index into categories, or the lookup throws.
                    val value = categories[idx]
                    // Matching is by plain string equality, so two entries with the same name
                    // would both draw as selected.
                    val selected = categoryState.value == value
                    // RoundedCornerShape(50) is a 50 percent corner radius, which gives fully
                    // rounded pill ends.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(
                                if (selected) Brush.horizontalGradient(listOf(Color(0xFF3394FB), Color(0xFF146DED)))
                                else Brush.horizontalGradient(listOf(Color(0xFFF6F9FF), Color(0xFFF0F5FE)))
                            )
                            .clickable { categoryState.value = value }
                            .padding(horizontal = 15.dp, vertical = 11.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // maxLines = 1 keeps a long category name on one line so chip heights stay
                        // even.
                        Text(
                            value,
                            color = if (selected) Color.White else Color(0xFF5D728F),
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                            maxLines = 1
                        )
                    }
                }
}
