/*
 * Lists the live sales that the journal still holds as unresolved for a session. Each sale is a
 * white card showing its order number or short id and its total, and a retry button that hands
 * control back to the caller follows the cards. The list is read off the main thread and read
 * again whenever one of its keys changes.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.LiveSaleAttempt
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The review step's bills: the live sales the journal still holds unresolved for the session, read
 * again after each check, and the button that checks them with the server again.
 */
@Composable
internal fun UnresolvedLiveSales(journal: LiveSaleJournal, session: WebPosSession, notes: String, busy: Boolean, onRetry: () -> Unit) {
    // notes and busy are keys, so when either changes (for example when a retry ends) the journal
    // is read again on IO. A failing read yields an empty list instead of an exception.
    val bills by produceState(emptyList<LiveSaleAttempt>(), journal, session, notes, busy) {
        value = withContext(Dispatchers.IO) { runCatching { journal.unresolved(session) }.getOrDefault(emptyList()) }
    }
    bills.forEach { bill ->
        Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp)) {
            // A bill without an order number shows only the first 8 characters of its id.
            Text("บิล ${bill.orderNo ?: bill.id.take(8)}", fontWeight = FontWeight.Bold, color = liveInk)
            // When totalOrNull is null the amount is left out of listOfNotNull, so only the
            // unconfirmed-with-server note remains.
            Text(listOfNotNull(bill.totalOrNull()?.let { "฿" + baht(it) }, "ยังไม่ยืนยันกับ Server").joinToString(" · "), fontSize = 12.sp, color = Color(0xFF71849B))
        }
    }
    EntryButton(busy, "ตรวจสอบบิลอีกครั้ง", onRetry)
}
