/*
 * Holds fixed screen labels, each as one composable lambda kept in a val, so every caller reuses
 * the same instance instead of building a new lambda on each composition. Entries with a RowScope
 * receiver can run only inside a row scope, while receiverless entries fit any plain composable
 * slot. No entry takes parameters. Entries that call nativeUiText or use catalogBlue read them
 * each time the lambda runs, not when the object is created.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The backticks keep the dollar sign as part of the name. The object is created once, on first
 * access, and all its vals are set at that time.
 */
object `ComposableSingletons$NativeCatalogManagementScreenKt` {

    /**
     * This is the only entry that joins a fixed symbol prefix to looked-up text and also sets a
     * colour. The template string is rebuilt on every invocation.
     */
    internal val `lambda$1426830450`: @Composable RowScope.() -> Unit = { -> Text("↻ ${nativeUiText("common.refresh", "รีเฟรช")}", color = catalogBlue) }

    internal val `lambda$1422576537`: @Composable RowScope.() -> Unit = { -> Text("ค้นหา") }

    internal val `lambda$444338830`: @Composable () -> Unit = { -> Text("ทุกหมวดหมู่") }

    /**
     * Sizing in sp makes this smaller text follow the user's font scale, unlike the entries that
     * use the theme's default size.
     */
    internal val `lambda$633330931`: @Composable RowScope.() -> Unit = { -> Text("หยุดขาย  •  ยืนยัน PIN", fontSize = 12.sp) }

    internal val `lambda$-1061540642`: @Composable RowScope.() -> Unit = { -> Text("ก่อนหน้า") }

    internal val `lambda$-374115961`: @Composable RowScope.() -> Unit = { -> Text("ถัดไป") }

    /**
     * The lambda emits no UI, so a slot given it shows nothing but still receives a non-null
     * value.
     */
    internal val `lambda$1620898581`: @Composable () -> Unit = { }

    internal val `lambda$-242283436`: @Composable RowScope.() -> Unit = { -> Text("ปิด") }

    internal val `lambda$-1820959719`: @Composable () -> Unit = { -> Text("เลือกสาขา") }

    internal val `lambda$242703407`: @Composable () -> Unit = { -> Text("1. หมวดหมู่") }

    internal val `lambda$13913456`: @Composable () -> Unit = { -> Text("เช่น เครื่องดื่ม") }

    internal val `lambda$1421244504`: @Composable () -> Unit = { -> Text("2. ชื่อสินค้า") }

    internal val `lambda$597433689`: @Composable () -> Unit = { -> Text("เช่น ชาไทยพรีเมียม") }

    internal val `lambda$-1302488009`: @Composable () -> Unit = { -> Text("3. จำนวนสินค้า") }

    internal val `lambda$268746774`: @Composable () -> Unit = { -> Text("4. ราคาหน้าร้าน") }

    internal val `lambda$1842804071`: @Composable () -> Unit = { -> Text("฿") }

    internal val `lambda$1839981557`: @Composable () -> Unit = { -> Text("ราคาพิเศษ (เว้นว่างหากไม่มี)") }

    internal val `lambda$-880928442`: @Composable () -> Unit = { -> Text("฿") }

    internal val `lambda$-883750956`: @Composable () -> Unit = { -> Text("6. ราคาเดลิเวอรี่") }

    internal val `lambda$690306341`: @Composable () -> Unit = { -> Text("฿") }

    internal val `lambda$-1933337794`: @Composable () -> Unit = { -> Text("จำนวนต่อ 1 ชิ้น") }

    internal val `lambda$1273086536`: @Composable RowScope.() -> Unit = { -> Text("ยกเลิก") }

    internal val `lambda$1209701941`: @Composable RowScope.() -> Unit = { -> Text("บันทึกสินค้า") }

    internal val `lambda$925880680`: @Composable () -> Unit = { -> Text("วัตถุดิบ") }

    internal val `lambda$918500359`: @Composable () -> Unit = { -> Text("เช่น กะหล่ำปลี / ถ้วยน้ำจิ้ม") }

    internal val `lambda$843444461`: @Composable RowScope.() -> Unit = { -> Text("เลือก") }

    internal val `lambda$1240992799`: @Composable () -> Unit = { -> Text("จำนวนรับเข้า") }

    internal val `lambda$-1663224262`: @Composable () -> Unit = { -> Text("น้ำหนักต่อถุง (กรัม)") }

    internal val `lambda$1291677792`: @Composable () -> Unit = { -> Text("ต้นทุนรวม (บาท)") }

    internal val `lambda$-1705587473`: @Composable () -> Unit = { -> Text("฿") }

    internal val `lambda$1342362785`: @Composable () -> Unit = { -> Text("หมายเหตุ") }

    internal val `lambda$-1455158400`: @Composable () -> Unit = { -> Text("เช่น รับเข้าจากซัพพลายเออร์") }

    internal val `lambda$-1673280465`: @Composable RowScope.() -> Unit = { -> Text("ยกเลิก") }

    internal val `lambda$1926905506`: @Composable RowScope.() -> Unit = { -> Text("บันทึกการรับเข้า") }

    internal val `lambda$-2061546661`: @Composable () -> Unit = { -> Text("เลือกวัตถุดิบเดิม") }

    internal val `lambda$1741804887`: @Composable () -> Unit = { }

    internal val `lambda$-1752806570`: @Composable RowScope.() -> Unit = { -> Text("ปิด") }

    /**
     * From here on, most labels pass a key and a default string to nativeUiText rather than using
     * fixed text only.
     */
    internal val `lambda$-563580491`: @Composable () -> Unit = { -> Text(nativeUiText("stock.category", "หมวดหมู่")) }

    internal val `lambda$1766855340`: @Composable () -> Unit = { -> Text(nativeUiText("stock.retail_price", "ราคาหน้าร้าน")) }

    internal val `lambda$827490171`: @Composable () -> Unit = { -> Text("฿") }

    internal val `lambda$1372451501`: @Composable () -> Unit = { -> Text(nativeUiText("stock.special_price", "ราคาพิเศษ (เว้นว่างเพื่อยกเลิก)")) }

    internal val `lambda$433086332`: @Composable () -> Unit = { -> Text("฿") }

    internal val `lambda$-521702667`: @Composable RowScope.() -> Unit = { -> Text(nativeUiText("common.save", "บันทึก")) }

    internal val `lambda$802629444`: @Composable RowScope.() -> Unit = { -> Text(nativeUiText("common.cancel", "ยกเลิก"), color = catalogBlue) }
}
