package com.zenlelix.pos.next.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.zenlelix.pos.next.core.print.NativePrintRuntime
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

internal suspend fun runOpenCashDrawer(
    client: WebPosClient,
    session: WebPosSession,
    context: Context,
    drawerAvailable: MutableState<Boolean>,
    drawerOpening: MutableState<Boolean>,
) {
    try {
        // A refused command is thrown so it shares the recovery and message path below; its code
        // is null, giving the generic message.
        if (!client.openCashDrawer(session)) {
            error("drawer_command_not_accepted")
        }
        NativePrintRuntime.wake()
        Toast.makeText(context, "ส่งคำสั่งเปิดลิ้นชักแล้ว", Toast.LENGTH_SHORT).show()
    } catch (error: Exception) {
        // Only API errors carry a code; any other failure falls to the generic message.
        val code = (error as? WebPosApiException)?.code
        // Re-check whether the drawer is still reachable; assume not if the check fails.
        drawerAvailable.value = runCatching {
            client.cashDrawerStatus(session).visible
        }.getOrDefault(false)
        val message = when (code) {
            "permission_denied" -> "บัญชีนี้ไม่มีสิทธิ์เปิดลิ้นชัก"
            "drawer_cooldown" -> "กรุณารอสักครู่ก่อนเปิดลิ้นชักอีกครั้ง"
            "print_agent_unavailable", "drawer_route_not_ready" -> "ลิ้นชักหรือเครื่องพิมพ์ยังไม่พร้อม"
            else -> "เปิดลิ้นชักไม่สำเร็จ"
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    } finally {
        // Cleared on success and on failure, so a new open can be requested.
        drawerOpening.value = false
    }
}
