package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenlelix.pos.next.core.webpos.WebSubscriptionOverview
import com.zenlelix.pos.next.core.webpos.WebSubscriptionRequest

/**
 * One list row per past subscription request, showing its package, status, method, time and
 * amount.
 */
private class RequestItemContent(
    val items: List<WebSubscriptionRequest>,
    val overview: WebSubscriptionOverview
) {

    @Composable
    operator fun invoke(index: Int) {
        // The index must be within items, or this throws.
        val row = items[index]
        // The row is a fixed layout. The badge is on the left, the weighted text column in the
        // middle and the amount on the right.
        Surface(color = Color.White, shape = RoundedCornerShape(14.dp)) {
            // The middle column takes the leftover width. Its lines truncate to one line each, so
            // the amount is never pushed out.
            Row(modifier = Modifier.fillMaxWidth().padding(all = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                content = {
                    MascotBadge(modifier = Modifier.size(42.dp),
                        size = 42.dp, imageExtension = "PNG")
                    Column(modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        content = {
                            Text(
                                text = row.packageName.ifBlank { "Package" },
                                color = C_textDark,
                                style =
                                    MaterialTheme.typography.labelMedium
                                        .merge(TextStyle(
                                            fontWeight = FontWeight.Bold)),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                            Text(
                                text =
                                    "${subscriptionRequestStatusLabel(row.status)} · ${row.method.ifBlank { "transfer" }}",
                                color = C_mutedDark,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                            Text(text = row.timeLabel,
                                color = C_mutedDark,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                        })
                    Text(text = money(row.amount),
                        color = C_textDark,
                        style =
                            MaterialTheme.typography.bodyLarge
                                .merge(TextStyle(fontWeight = FontWeight.Bold)),
                        maxLines = 1)
                })
        }
    }
}
