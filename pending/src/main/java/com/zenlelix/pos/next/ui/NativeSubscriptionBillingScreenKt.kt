package com.zenlelix.pos.next.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSubscriptionOverview
import com.zenlelix.pos.next.core.webpos.WebSubscriptionPackage
import com.zenlelix.pos.next.core.webpos.WebSubscriptionRequest
import com.zenlelix.pos.next.core.webpos.WebSubscriptionSlip
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

// Billing interval chips, the submit button, the slip picker button, and the pay button with its
// action, written as private composables that the screen calls.

private val billingBlue = Color(0xFF176DED)

@Composable
private fun LazyItemScope.intervalChips(
    pending: WebSubscriptionRequest?,
    billingState: MutableState<String>,
    packagesEnabled: Boolean,
    selectedPackage: WebSubscriptionPackage?,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FilterChip(
            selected = NativeSubscriptionBillingScreenLambda23(billingState) == "monthly",
            onClick = {
                if (pending == null) {
                    NativeSubscriptionBillingScreenLambda24(billingState, "monthly")
                }
            },
            label = { NativeText("NativeSubscriptionBillingScreen:94", "แบบรายเดือน") },
            enabled = pending == null && packagesEnabled,
        )
        FilterChip(
            selected = NativeSubscriptionBillingScreenLambda23(billingState) == "yearly",
            onClick = {
                if (pending == null) {
                    NativeSubscriptionBillingScreenLambda24(billingState, "yearly")
                }
            },
            label = { NativeText("NativeSubscriptionBillingScreen:102", "จ่ายรายปี") },
            enabled = pending == null && packagesEnabled && selectedPackage?.yearlyPrice != null,
        )
    }
}

@Composable
private fun LazyItemScope.submitButton(
    pending: WebSubscriptionRequest?,
    selectedPackage: WebSubscriptionPackage?,
    submitting: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    client: WebPosClient,
    session: WebPosSession,
    loadedSnapshot: State<DockSnapshot?>,
    selectedSlip: MutableState<WebSubscriptionSlip?>,
    selectedTab: MutableIntState,
    selectedBilling: MutableState<String>,
    selectedPackageId: MutableState<String>,
) {
    Button(
        modifier = Modifier.fillMaxWidth(),
        enabled = !NativeSubscriptionBillingScreenLambda8(submitting) &&
            pending == null &&
            NativeSubscriptionBillingScreenLambda20(selectedPackageId).isNotBlank(),
        colors = ButtonDefaults.buttonColors(
            containerColor = billingBlue,
        ),
        onClick = onClick@{
            // The enabled check only looks at the package id string, so the package object can
            // still be null here; the tap then does nothing.
            val selected = selectedPackage ?: return@onClick
            val intent = if (selected.contactSales) {
                "custom_quote_request"
            } else {
                "renewal_intent"
            }
            NativeSubscriptionBillingScreenSubmit(
                scope,
                submitting,
                refreshing,
                message,
                client,
                session,
                loadedSnapshot,
                selectedSlip,
                selectedTab,
                intent,
                UUID.randomUUID().toString(),
                selected.id,
                if (selected.contactSales) {
                    "monthly"
                } else {
                    NativeSubscriptionBillingScreenLambda23(selectedBilling)
                },
                null,
            )
        },
    ) {
        NativeText("NativeSubscriptionBillingScreen:118", "ส่งคำขอต่ออายุ")
    }
}

@Composable
private fun LazyItemScope.slipPickerButton(
    picker: ManagedActivityResultLauncher<String, *>,
    submitting: MutableState<Boolean>,
    selectedSlip: MutableState<WebSubscriptionSlip?>,
) {
    OutlinedButton(
        modifier = Modifier.fillMaxWidth(),
        onClick = { picker.launch("image/*") },
        enabled = !NativeSubscriptionBillingScreenLambda8(submitting),
    ) {
        Text(
            NativeSubscriptionBillingScreenLambda26(selectedSlip)?.let { "✓ ${it.fileName}" }
                ?: nativeUiText("billing.select_slip", "เลือกสลิปชำระเงิน"),
        )
    }
}

@Composable
private fun LazyItemScope.paymentButton(
    pending: WebSubscriptionRequest?,
    current: WebSubscriptionOverview,
    selectedSlip: MutableState<WebSubscriptionSlip?>,
    submitting: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    client: WebPosClient,
    session: WebPosSession,
    loadedSnapshot: State<DockSnapshot?>,
    selectedTab: MutableIntState,
    selectedPackageId: MutableState<String>,
    selectedBilling: MutableState<String>,
) {
    // A pending request's package and interval take precedence over the current picks, so the
    // evidence is filed under what was actually requested.
    val packageId = pending?.packageId ?: NativeSubscriptionBillingScreenLambda20(selectedPackageId)
    val billingInterval =
        pending?.billingInterval ?: NativeSubscriptionBillingScreenLambda23(selectedBilling)
    val due = current.due
    // Self-service payment may be blocked, except to attach evidence to a pending request.
    val renewalAllowed = due == null ||
        due.selfServicePaymentAllowed ||
        (pending != null && !pending.hasEvidence)
    Button(
        modifier = Modifier.fillMaxWidth(),
        enabled = !NativeSubscriptionBillingScreenLambda8(submitting) &&
            NativeSubscriptionBillingScreenLambda26(selectedSlip) != null &&
            packageId.isNotBlank() &&
            due?.supportRequired != true &&
            renewalAllowed,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF1AA36F),
        ),
        onClick = action@{
            // The slip is read again at tap time, and the tap is ignored if it has been cleared
            // since the last render.
            val slip = NativeSubscriptionBillingScreenLambda26(selectedSlip) ?: return@action
            NativeSubscriptionBillingScreenSubmit(
                scope,
                submitting,
                refreshing,
                message,
                client,
                session,
                loadedSnapshot,
                selectedSlip,
                selectedTab,
                "payment_notice",
                pending?.id ?: UUID.randomUUID().toString(),
                packageId,
                billingInterval,
                slip,
            )
        },
    ) { NativeText("NativeSubscriptionBillingScreen:173", "ส่งหลักฐานการโอน") }
}
