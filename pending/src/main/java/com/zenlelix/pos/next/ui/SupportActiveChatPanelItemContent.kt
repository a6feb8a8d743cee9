package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenlelix.pos.next.core.webpos.WebSupportMessage

class SupportActiveChatPanelItemContent(
    private val items: List<WebSupportMessage>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must match items.size.
        val message = items[index]
        // Messages sent by the store are aligned to the end and tinted.
        val isMine = message.senderType == "store"
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = if (isMine) Color(0xFFE8F1FF) else Color.White,
                modifier = Modifier.fillMaxWidth(0.88f),
            ) {
                SupportChatMessageContent(message, isMine = isMine)
            }
        }
    }
}
