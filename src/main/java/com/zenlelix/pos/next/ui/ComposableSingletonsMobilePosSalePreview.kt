/*
 * Holds reusable composable lambdas for a point-of-sale sale preview screen: search field content,
 * dialog titles, texts and button labels, bottom-sheet drag handles, a payment button body and an
 * empty-cart row. Each one is a val on a singleton object, so one lambda instance is created and
 * can be shared by every caller. The receiver type decides which slot a lambda fits. RowScope
 * lambdas match button content slots, the LazyItemScope lambda is a lazy list item, and plain
 * lambdas suit title, text or icon slots. The last value renders MobilePosSalePreview with fixed
 * sample arguments.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenlelix.pos.next.R

internal object ComposableSingletonsMobilePosSalePreview {
    /**
     * maxLines = 1 keeps a long prompt on a single line, so it is clipped instead of making the
     * search field taller.
     */
    val searchPlaceholder: @Composable () -> Unit = {
        Text(
            text = "ค้นหาสินค้า หรือสแกนบาร์โค้ด",
            color = saleMuted,
            fontSize = 14.sp,
            maxLines = 1
        )
    }

    /**
     * The search glyph is a text character sized at 33.sp with a fixed color, not an image
     * resource.
     */
    val searchIcon: @Composable () -> Unit = {
        Text(
            text = "⌕",
            color = Color(0xFF587392),
            fontSize = 33.sp
        )
    }

    val scanDialogTitle: @Composable () -> Unit = {
        Text("สแกนบาร์โค้ด")
    }

    val scanDialogText: @Composable () -> Unit = {
        Text("ฟังก์ชันกล้องสแกนบาร์โค้ดยังไม่ได้เชื่อมในโหมดทดสอบนี้ คุณสามารถค้นหาชื่อสินค้าได้")
    }

    /**
     * The RowScope receiver lets this be passed where a button's content lambda is expected, as
     * with the other RowScope labels below.
     */
    val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("ปิด")
    }

    val scanDialogOkLabel: @Composable RowScope.() -> Unit = {
        Text("ตกลง")
    }

    val cancelBillTitle: @Composable () -> Unit = {
        Text(
            text = "ยกเลิกบิล",
            color = saleInk,
            fontWeight = FontWeight.Bold
        )
    }

    val cancelBillText: @Composable () -> Unit = {
        Text("ต้องการยกเลิกบิลนี้และลบรายการสินค้าในตะกร้าทั้งหมดใช่หรือไม่")
    }

    /**
     * Red and bold text sets this destructive confirm action apart from the plain backToCartLabel.
     */
    val confirmCancelBillLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "ยืนยันยกเลิกบิล",
            color = Color(0xFFE34D58),
            fontWeight = FontWeight.Bold
        )
    }

    val backToCartLabel: @Composable RowScope.() -> Unit = {
        Text("กลับไปตะกร้า")
    }

    val inDevelopmentText: @Composable () -> Unit = {
        Text("อยู่ระหว่างพัฒนาใน POS Preview ยังไม่เชื่อมต่อระบบจริง")
    }

    val inDevelopmentOkLabel: @Composable RowScope.() -> Unit = {
        Text("ตกลง")
    }

    val transferPendingTitle: @Composable () -> Unit = {
        Text(
            text = "โอนเงิน (รอตรวจสอบยอด)",
            color = saleInk
        )
    }

    val returnToCartLabel: @Composable RowScope.() -> Unit = {
        Text("กลับตะกร้า")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("ยกเลิก")
    }

    // Drag handle shown at the top of a bottom sheet
    val sheetDragHandle: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .padding(top = 13.dp, bottom = 7.dp)
                .size(width = 42.dp, height = 5.dp)
                .clip(CircleShape)
                .background(Color(0xFFAEBED3))
        )
    }

    /**
     * Icon and label sit side by side in the button's row, with a 9.dp spacer between them.
     * contentDescription is null, so only the text describes the button.
     */
    val confirmPaymentButtonContent: @Composable RowScope.() -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.ic_payment_card),
            contentDescription = null,
            modifier = Modifier.size(23.dp)
        )
        Spacer(modifier = Modifier.width(9.dp))
        Text(
            text = "ยืนยันการชำระเงิน",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Uses the same 42 by 5 dp pill as sheetDragHandle, but with 12.dp top padding and a lighter
     * color. Its total height is 12 + 5 + 7 = 24 dp.
     */
    val cartSheetDragHandle: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .padding(top = 12.dp, bottom = 7.dp)
                .size(width = 42.dp, height = 5.dp)
                .clip(CircleShape)
                .background(Color(0xFFB8C8DD))
        )
    }

    /**
     * The LazyItemScope receiver means this is emitted as an item inside a lazy list, padded 26.dp
     * above and below.
     */
    val emptyCartText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "ยังไม่มีสินค้าในตะกร้า",
            modifier = Modifier.padding(vertical = 26.dp),
            color = saleMuted
        )
    }

    /**
     * Uses fixed sample shop and device names. The onLogout lambda is empty, so logging out does
     * nothing in this preview.
     */
    val salePreview: @Composable () -> Unit = {
        MobilePosSalePreview(
            mode = MockSaleMode.Takeaway,
            shopName = "ถนนเพชรบุรี",
            deviceName = "POS-COUNTER-01",
            onLogout = {}
        )
    }
}
