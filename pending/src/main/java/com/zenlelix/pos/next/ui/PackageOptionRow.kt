package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenlelix.pos.next.core.webpos.WebSubscriptionPackage
import com.zenlelix.pos.next.core.webpos.WebSubscriptionRequest

@Composable
private fun PackageOptionRow(pkg: WebSubscriptionPackage, pending: WebSubscriptionRequest?, owner: Boolean, busy: MutableState<Boolean>, selectedPackageId: MutableState<String>) {
    Row(Modifier.fillMaxWidth().padding(13.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        val selected = pkg.id == selectedPackageId.value
        // Keyed on the state holders rather than their values, so busy is read at click time, not
        // when the lambda was built.
        val onClick = remember(pending, owner, busy, selectedPackageId, pkg) {
            {
                // Only the owner may pick a package, and only while nothing is pending or in progress
                if (pending == null && owner && !busy.value) {
                    selectedPackageId.value = pkg.id
                }
            }
        }
        RadioButton(
            selected = selected,
            onClick = onClick,
            enabled = pending == null && owner && !busy.value,
        )
        Column(Modifier.weight(1f)) {
            Text(pkg.name, color = billingInk, fontWeight = FontWeight.Bold)
            Text(
                if (pkg.contactSales) "CUSTOM · ติดต่อ IT" else "เดือน ${
                    pkg.monthlyPrice?.let { moneyText(it, "THB") } ?: "—"
                } · ปี ${pkg.yearlyPrice?.let { moneyText(it, "THB") } ?: "—"}",
                color = billingMuted,
                fontSize = 9.sp,
            )
        }
    }
}
