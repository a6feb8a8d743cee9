package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsBranch
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsSnapshot
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card for one payment account. Its actions write into the parent's MutableState holders, so the
 * parent sees the edit target, the delete target and the refreshed snapshot.
 */
@Composable
internal fun PaymentAccountCardContent(
    account: WebPaymentSettingsAccount,
    branchNames: Map<String, WebPaymentSettingsBranch>,
    canManage: Boolean,
    saving: MutableState<Boolean>,
    scope: CoroutineScope,
    client: WebPosClient,
    session: WebPosSession,
    loading: MutableState<Boolean>,
    snapshot: MutableState<WebPaymentSettingsSnapshot?>,
    editing: MutableState<WebPaymentSettingsAccount?>,
    creating: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    pinError: MutableState<String?>,
    deleteTarget: MutableState<WebPaymentSettingsAccount?>,
) {
    Column(Modifier.fillMaxWidth().padding(14.dp), Arrangement.spacedBy(7.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    account.bankName.ifBlank { "บัญชีรับชำระ" },
                    color = paySettingsInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(account.accountName, color = paySettingsMuted, fontSize = 11.sp)
            }
            // Status pill: green tint for active accounts, grey otherwise.
            Surface(
                shape = RoundedCornerShape(50),
                color = Color(if (account.active) 0xFFE7F8EF else 0xFFF0F2F5),
            ) {
                PaymentAccountBadge(account)
            }
        }
        // A blank account number shows a dash instead of an empty gap.
        Text(
            "เลขบัญชี ${account.accountNumber.ifBlank { "—" }}",
            color = paySettingsInk,
            fontSize = 12.sp,
        )
        Text(
            "PromptPay ${account.promptPayPhone.ifBlank { "—" }} · QR ${if (account.qrMode == "qr_image") "รูปภาพ" else "สร้างตามยอด"}",
            color = paySettingsMuted,
            fontSize = 11.sp,
        )
        Text(
            if (account.appliesToAllBranches) {
                "ใช้ทุกสาขา"
            } else {
                "สาขา ${branchNames[account.branchId]?.name ?: account.branchId}"
            },
            color = paySettingsBlue,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
        // Without manage rights the card shows no action buttons.
        if (canManage) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = remember(account) {
                        {
                            // Clearing creating makes the editor open on this existing account
                            // instead of a blank new one.
                            editing.value = account
                            creating.value = false
                        }
                    },
                    enabled = !saving.value,
                    modifier = Modifier.weight(1f),
                ) {
                    EditAccountLabel()
                }
                OutlinedButton(
                    onClick = remember(saving, scope, client, session, account, loading, snapshot) {
                        {
                            // Sets saving before the request so all three buttons stay disabled
                            // until it finishes, and clears earlier error and notice text so only
                            // this result shows. saving is reset after either outcome.
                            scope.launch {
                                saving.value = true
                                error.value = null
                                notice.value = null
                                runCatching {
                                    client.setDefaultPaymentAccount(session, account.accountId)
                                }.onSuccess {
                                    snapshot.value = it
                                    // The returned snapshot replaces the shown one, but loading is
                                    // cleared only when that snapshot is not read-only.
                                    if (!it.readOnly) loading.value = false
                                    notice.value = "ได้ตั้งบัญชีหลักเรียบร้อยแล้ว"
                                }.onFailure { error.value = it.message }
                                saving.value = false
                            }
                        }
                    },
                    enabled = !saving.value,
                    modifier = Modifier.weight(1f),
                ) {
                    SetDefaultAccountLabel(account)
                }
                OutlinedButton(
                    onClick = remember(account) {
                        {
                            // Clears any earlier PIN error so the delete confirmation opens
                            // without stale text.
                            pinError.value = null
                            deleteTarget.value = account
                        }
                    },
                    enabled = !saving.value,
                ) {
                    DeleteAccountLabel()
                }
            }
        }
    }
}
