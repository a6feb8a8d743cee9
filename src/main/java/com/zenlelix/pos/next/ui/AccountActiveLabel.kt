package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount

/**
 * Both the wording and the colour follow account.active, so the text and colour can never
 * disagree.
 */
private class AccountActiveLabel(
    private val account: WebPaymentSettingsAccount,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            if (account.active) "ใช้งาน" else "ปิดใช้งาน",
            Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = Color(if (account.active) 0xFF168452 else 0xFF68778A),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
