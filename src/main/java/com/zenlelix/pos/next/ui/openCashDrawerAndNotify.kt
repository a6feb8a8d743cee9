/*
 * Sends the open command to the cash drawer and posts a success notice or a message chosen by
 * error code. The opening flag is cleared in every case through finally.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.print.NativePrintRuntime
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

suspend fun openCashDrawerAndNotify(
    client: WebPosClient,
    session: WebPosSession,
    notice: MutableState<String?>,
    drawerAvailable: MutableState<Boolean>,
    drawerOpening: MutableState<Boolean>,
) {
    try {
        // A false return is turned into an exception so it takes the failure path, where it has no
        // API code and gets the generic message.
        if (!client.openCashDrawer(session)) error("drawer_command_not_accepted")
        NativePrintRuntime.wake()
        notice.value = "ส่งคำสั่งเปิดลิ้นชักแล้ว"
    } catch (error: Exception) {
        val apiError = error as? WebPosApiException
        // After a failure the drawer status is queried again, and if that query also fails the
        // drawer is marked unavailable.
        val status = runCatching { client.cashDrawerStatus(session) }.getOrNull()
        drawerAvailable.value = status?.visible ?: false
        // Exceptions that are not API exceptions have a null code here and fall to the else
        // branch.
        val message = when (apiError?.code) {
            "drawer_cooldown" -> "กรุณารอสักครู่ก่อนเปิดลิ้นชักอีกครั้ง"
            "drawer_route_not_ready", "print_agent_unavailable" -> "ลิ้นชักหรือเครื่องพิมพ์ยังไม่พร้อม"
            "permission_denied" -> "บัญชีนี้ไม่มีสิทธิ์เปิดลิ้นชัก"
            else -> "เปิดลิ้นชักไม่สำเร็จ กรุณาตรวจสอบการเชื่อมต่อ"
        }
        notice.value = message
    } finally { drawerOpening.value = false }
}
