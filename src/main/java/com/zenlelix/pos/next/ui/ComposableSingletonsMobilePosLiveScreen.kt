/*
 * Holds fixed Thai text for two notices on a POS screen, one for an account without sales
 * permission and one for a session with no open shift, plus several action labels. Each private
 * field builds its composable lambda once, when the object is first used, so every composition
 * reuses the same instance. Callers reach them only through the getters at the end, passing plain
 * ones as title or body content and RowScope ones as row content.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object `ComposableSingletons$MobilePosLiveScreenKt` {
	/**
	 * Title of the no-permission notice, in liveInk and extra bold.
	 */
	private val `lambda$1041106284`: @Composable () -> Unit = {
	    Text(
            text = "ไม่มีสิทธิ์ขาย",
            color = liveInk,
            fontWeight = FontWeight.ExtraBold
        )
	}
	/**
	 * Body of that notice: the account may open permitted menus but not sales mode, and should ask
	 * an Owner or Manager for sales rights; 13 sp text on 20 sp lines keeps the long sentence
	 * readable when it wraps.
	 */
	private val `_lambda$_1110376851`: @Composable () -> Unit = {
	    Text(
            text = "บัญชีพนักงานนี้สามารถเข้าเมนูที่ได้รับสิทธิ์ได้ แต่ไม่สามารถเข้าโหมดขายได้ กรุณาติดต่อ Owner หรือ Manager เพื่อกำหนดสิทธิ์ขาย",
            color = Color(4284904845L),
            fontSize = 13.sp,
            lineHeight = 20.sp
        )
	}
	/**
	 * Bold acknowledge label; the RowScope receiver is accepted but ignored.
	 */
	private val `_lambda$_85959336`: @Composable RowScope.() -> Unit = {
	    Text(
            text = "รับทราบ",
            fontWeight = FontWeight.Bold
        )
	}
	/**
	 * Title of the no-shift notice, styled like the permission title.
	 */
	private val `_lambda$_615899957`: @Composable () -> Unit = {
	    Text(
            text = "กรุณาเปิดกะก่อน",
            color = liveInk,
            fontWeight = FontWeight.ExtraBold
        )
	}
	/**
	 * Body of the no-shift notice: menus stay open but take-home and dine-in selling do not; same
	 * gray 13/20 sp styling as the other body.
	 */
	private val `lambda$1527584204`: @Composable () -> Unit = {
	    Text(
            text = "ขณะนี้คุณเข้าแอปในโหมดไม่เปิดกะ จึงดูเมนูหลัก สินค้า รายงาน เพิ่มเติม และตั้งค่าได้ แต่ยังไม่สามารถเข้าโหมดขาย “กลับบ้าน” หรือ “นั่งโต๊ะ” ได้",
            color = Color(4284904845L),
            fontSize = 13.sp,
            lineHeight = 20.sp
        )
	}
	/**
	 * Bold label for going to open a shift.
	 */
	private val `_lambda$_1742965577`: @Composable RowScope.() -> Unit = {
	    Text(
            text = "ไปเปิดกะ",
            fontWeight = FontWeight.Bold
        )
	}
	/**
	 * This label and the next set no color or weight, so they follow the surrounding style.
	 */
	private val `_lambda$_308587706`: @Composable RowScope.() -> Unit = {
	    Text(text = "อยู่ในเมนูต่อ")
	}
	private val `_lambda$_480099954`: @Composable RowScope.() -> Unit = {
	    Text(text = "ไปตรวจสอบบิล")
	}
	private val `lambda$728952365`: @Composable RowScope.() -> Unit = {
	    Text(
            text = "เลือกสาขา / เครื่องขายใหม่",
            fontWeight = FontWeight.Bold
        )
	}
	/**
	 * Logout label, given its own fixed color to set it apart.
	 */
	private val `_lambda$_1083777361`: @Composable RowScope.() -> Unit = {
	    Text(
            text = "ออกจากระบบทั้งหมด",
            color = Color(4290265669L)
        )
	}

	/**
	 * Every getter hands back the same stored instance on each call.
	 */
	public fun `getLambda$_480099954$app`(): @Composable RowScope.() -> Unit {
	    return `_lambda$_480099954`
	}

	public fun `getLambda$_308587706$app`(): @Composable RowScope.() -> Unit {
	    return `_lambda$_308587706`
	}

	public fun `getLambda$_1083777361$app`(): @Composable RowScope.() -> Unit {
	    return `_lambda$_1083777361`
	}

	public fun `getLambda$728952365$app`(): @Composable RowScope.() -> Unit {
	    return `lambda$728952365`
	}

	public fun `getLambda$_85959336$app`(): @Composable RowScope.() -> Unit {
	    return `_lambda$_85959336`
	}

	public fun `getLambda$1041106284$app`(): @Composable () -> Unit {
	    return `lambda$1041106284`
	}

	public fun `getLambda$_615899957$app`(): @Composable () -> Unit {
	    return `_lambda$_615899957`
	}

	public fun `getLambda$_1110376851$app`(): @Composable () -> Unit {
	    return `_lambda$_1110376851`
	}

	public fun `getLambda$1527584204$app`(): @Composable () -> Unit {
	    return `lambda$1527584204`
	}

	public fun `getLambda$_1742965577$app`(): @Composable RowScope.() -> Unit {
	    return `_lambda$_1742965577`
	}
}
