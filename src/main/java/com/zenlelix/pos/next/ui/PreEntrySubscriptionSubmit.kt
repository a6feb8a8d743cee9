/*
 * Sends a chosen slip with the checkout token, reloads checkout state, then asks for entry devices
 * and calls onUnlocked when entry is allowed. API errors map by code to messages, other failures
 * to a network message, and busy returns to false on every exit.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebCashierDevices
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPreEntryCheckout
import com.zenlelix.pos.next.core.webpos.WebSubscriptionSlip
import kotlinx.coroutines.CancellationException

internal suspend fun submitPreEntrySubscription(
    client: WebPosClient,
    token: String,
    selected: WebSubscriptionSlip,
    onUnlocked: (WebCashierDevices) -> Unit,
    slip: MutableState<WebSubscriptionSlip?>,
    notice: MutableState<String?>,
    checkout: MutableState<WebPreEntryCheckout?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        val result = client.submitPreEntrySubscriptionCheckout(token, selected)
        // The slip is cleared only after the server accepts it, so a failed submit keeps it for a
        // retry.
        slip.value = null
        notice.value = if (result.provisionalAccessGranted) {
            "ตรวจสลิปผ่านและเปิดสิทธิ์ชั่วคราวแล้ว กำลังตรวจสถานะเครื่อง..."
        } else {
            "ส่งสลิปให้ IT ตรวจสอบแล้ว แอปจะปลดล็อกอัตโนมัติเมื่อได้รับอนุมัติ"
        }
        // This runs before the device check, so anything it throws skips that check and reaches
        // the outer catches.
        loadCheckout(client, checkout, error, loading)
        try {
            val devices = client.listEntryDevices()
            if (devices.entryAllowed) {
                onUnlocked(devices)
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // The slip is already sent: a failed device check is not a failed submit, and the
            // screen's 5 s poll checks entry again.
        }
    } catch (exception: WebPosApiException) {
        // An unknown code still appears, shown after the generic failure text.
        error.value = when (exception.code) {
            "slip_required", "slip_type_invalid" -> "สลิปไม่ถูกต้อง กรุณาเลือก JPG, PNG หรือ WebP ไม่เกิน 4 MB"
            "checkout_token_invalid" -> "รายการชำระหมดอายุ กรุณาโหลดข้อมูลใหม่"
            "open_request_exists" -> "มีคำขอชำระเงินที่รอตรวจสอบอยู่แล้ว"
            "subscription_support_required" -> "รอบนี้ต้องให้ IT / Support ดำเนินการ"
            else -> "ส่งสลิปไม่สำเร็จ: ${exception.code}"
        }
    } catch (exception: Exception) {
        // Any non-API failure of the submit or the checkout reload ends up here.
        error.value = "ส่งสลิปไม่สำเร็จ กรุณาตรวจสอบอินเทอร์เน็ต"
    } finally {
        // This runs after success and after every handled error alike.
        busy.value = false
    }
}
