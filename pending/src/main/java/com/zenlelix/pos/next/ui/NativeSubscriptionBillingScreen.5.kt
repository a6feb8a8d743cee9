package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebSubscriptionOverview
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

private val billingInk = Color(0xFF172B4E)
private val billingMuted = Color(0xFF71849B)
/**
 * US symbols fix the output to comma grouping and a dot decimal whatever the device locale, always
 * with two decimals: 1234.5 becomes "1,234.50".
 */
private val billingMoney = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US))

@Composable
private fun BillingMetric(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = billingMuted, fontSize = 10.sp)
        Text(
            value,
            color = billingInk,
            fontSize = 11.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
        )
    }
}

@Composable
private fun BillingMessage(message: String, error: Boolean) {
    // The error flag switches both background and text colour together.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = if (error) Color(0xFFFFEEEE) else Color(0xFFE9F8EF),
    ) {
        Text(
            message,
            modifier = Modifier.padding(12.dp),
            color = if (error) Color(0xFFB13F4C) else Color(0xFF197447),
            fontSize = 10.sp,
        )
    }
}

@Composable
private fun BillingEmpty(message: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(72.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(message, color = billingMuted, fontSize = 10.sp)
    }
}

/**
 * Only "en" and "lo" are matched; every other language value falls back to Thai.
 */
private fun nativeBillingText(language: String, th: String, en: String, lo: String): String =
    when (language) {
        "en" -> en
        "lo" -> lo
        else -> th
    }

/**
 * THB gets the baht sign with no space, any other code is prefixed with a space: (99.0, "THB")
 * gives "฿99.00", (1234.5, "USD") gives "USD 1,234.50".
 */
internal fun moneyText(value: Double, currency: String): String {
    val prefix = if (currency == "THB") "฿" else "$currency "
    return prefix + billingMoney.format(value)
}

/**
 * A null exception or an unlisted code falls to the generic message, which appends the raw code,
 * or "network_error" when there is no exception.
 */
private fun billingError(api: WebPosApiException?): String =
    when (api?.code) {
        "package_unavailable" -> "แพ็กเกจนี้ไม่พร้อมใช้งาน"
        "custom_requires_it_agreement" -> "แพ็กเกจ CUSTOM ต้องให้ IT ตกลงเงื่อนไขก่อน"
        "open_request_exists" -> "มีคำขอเดิมรอตรวจสอบอยู่ กรุณาใช้รายการเดิม"
        "renewal_selection_locked" -> "คำขอเดิมล็อกแพ็กเกจ/รอบบิลไว้แล้ว"
        "owner_required", "forbidden" -> "เฉพาะ Owner เท่านั้นที่ส่งคำขอแพ็กเกจได้"
        "subscription_self_service_locked", "subscription_support_required" -> "รอบนี้ต้องติดต่อ Support / IT เพื่อดำเนินการ"
        "slip_upload_failed" -> "อัปโหลดสลิปไม่สำเร็จ กรุณาลองอีกครั้ง"
        "slip_required" -> "กรุณาแนบสลิป JPG, PNG หรือ WebP ขนาดไม่เกิน 4 MB"
        else -> "ดำเนินการแพ็กเกจไม่สำเร็จ: ${api?.code ?: "network_error"}"
    }

private fun stateValue(state: androidx.compose.runtime.State<String>): String = state.value

private fun setStringState(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun setIntState(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

private fun setOverviewState(
    state: androidx.compose.runtime.MutableState<WebSubscriptionOverview?>,
    value: WebSubscriptionOverview?,
) {
    state.value = value
}
