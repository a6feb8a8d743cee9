package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount

/**
 * Offers the opposite action: "disable" wording when active, "enable" wording otherwise.
 */
private class ToggleAccountButtonLabel(
    private val account: WebPaymentSettingsAccount,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            if (account.active) "ปิดใช้" else "เปิดใช้",
            fontSize = 11.sp
        )
    }
}
