package com.zenlelix.pos.next.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenlelix.pos.next.core.webpos.WebSubscriptionPackage
import com.zenlelix.pos.next.core.webpos.WebSubscriptionRequest

/**
 * One list row per package. Selection and busy state are shared across rows, so tapping one row
 * changes every row's highlight and panels.
 */
private class PackageItemContent(
    val items: List<WebSubscriptionPackage>,
    val pending: WebSubscriptionRequest?,
    val owner: Boolean,
    val selectedPackageId: MutableState<String?>,
    val busy: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(index: Int) {
        // The index must be within items, or this throws.
        val pkg = items[index]
        // Only the row whose id equals the stored selection counts as selected. Every other row
        // uses the white container.
        val selected = pkg.id == selectedPackageId.value
        val selectedContainer =
            if (selected) Color(0xFFEAF3FF)
            else Color.White
        // Tapping the card only selects when no request is pending, the user is the owner and
        // nothing is busy. Otherwise the tap is ignored.
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        enabled = pending == null && owner && busy.value.not(),
                        onClick = { selectedPackageId.value = pkg.id }),
            shape = RoundedCornerShape(16.dp),
            color = selectedContainer
        ) {
            Column(modifier = Modifier.padding(all = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                content = {
                    Row {
                        // Weight gives the name column the width left after the price, so a long
                        // name is cut off with an ellipsis instead of pushing the price out.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = pkg.name,
                                color = C_textDark,
                                style =
                                    MaterialTheme.typography.titleMedium
                                        .merge(TextStyle(
                                            fontWeight = FontWeight.Bold)),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Converts GB to bytes at 1,073,741,824 per GB. For example, 2 GB
                            // becomes 2,147,483,648 bytes, which is past the Int range, so the
                            // Long constant keeps the product in Long.
                            Text(
                                text =
                                    "${packageDuration(pkg.days)} · ${formatSubBytes(pkg.uploadGb * 1_073_741_824L)} upload",
                                color = C_mutedDark,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // The price has no ellipsis and keeps its full width beside the weighted
                        // column.
                        Text(
                            text = money(pkg.price),
                            color = C_navy,
                            style =
                                MaterialTheme.typography.headlineSmall
                                    .merge(TextStyle(
                                        fontWeight = FontWeight.Black)),
                            maxLines = 1
                        )
                    }
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // The four features sit in two rows of two equal-weight cells.
                        SubscriptionFeatureRow(
                            title = "PromptPay",
                            enabled = pkg.allowPromptPay,
                            modifier = Modifier.weight(1f)
                        )
                        // This gap sits between the two equal halves, so both cells stay the same
                        // width.
                        Spacer(Modifier.width(8.dp))
                        SubscriptionFeatureRow(
                            title = "TrueMoney",
                            enabled = pkg.allowTrueMoney,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    Row(modifier = Modifier.fillMaxWidth()) {
                        SubscriptionFeatureRow(
                            title = "Reports",
                            enabled = pkg.allowReports,
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(Modifier.width(8.dp))
                        // Bonus shows as enabled only when bonusDays is above zero. Zero or
                        // negative shows it off.
                        SubscriptionFeatureRow(
                            title = "Bonus",
                            enabled = pkg.bonusDays > 0,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    val selectedPkg = selectedPackageId.value == pkg.id
                    AnimatedVisibility(visible = !selectedPkg && pending == null) {
                        // This button appears only on unselected rows while no request is pending.
                        // For a non-owner or while busy it stays visible but disabled.
                        Button(enabled = owner && busy.value.not(),
                            onClick = { selectedPackageId.value = pkg.id },
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .height(48.dp),
                            colors =
                                ButtonDefaults.buttonColors(
                                    containerColor = C_primaryDarker),
                            shape = RoundedCornerShape(14.dp),
                            contentPadding = PaddingValues(horizontal = 16.dp),
                            interactionSource = null,
                            elevation = null,
                            content = {
                                Text(text = "เลือก Package นี้", fontWeight = FontWeight.Bold, maxLines = 1)
                            })
                    }
                    AnimatedVisibility(visible = selectedPkg && pending == null) {
                        // This panel replaces the button on the selected row only. While a request
                        // is pending, neither the button nor the panel shows on any row.
                        Surface(
                            shape = RoundedCornerShape(16.dp),
                            color = Color.White,
                            border = BorderStroke(1.dp, Color(0xFFD6EEF8.toInt()))
                        ) {
                            Row(
                                modifier = Modifier.padding(all = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                content = {
                                    MascotBadge(modifier = Modifier.size(54.dp),
                                        size = 54.dp, imageExtension = "PNG")
                                    Column(modifier = Modifier.weight(1f),
                                        verticalArrangement = Arrangement.spacedBy(2.dp),
                                        content = {
                                            Text(
                                                text = "ยืนยันการชำระเงิน",
                                                color = C_textDark,
                                                style =
                                                    MaterialTheme.typography.titleSmall
                                                        .merge(TextStyle(
                                                            fontWeight = FontWeight.Bold)),
                                                maxLines = 1
                                            )
                                            Text(
                                                text = "เลือกช่องทางที่ slip รองรับ แล้วอัปโหลดสลิป",
                                                color = C_mutedDark,
                                                style = MaterialTheme.typography.bodySmall,
                                                maxLines = 2,
                                                overflow = TextOverflow.Ellipsis)
                                        })
                                })
                        }
                    }
                })
        }
    }
}
