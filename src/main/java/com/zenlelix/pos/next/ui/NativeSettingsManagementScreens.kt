/*
 * Supplies fixed Thai text for the branch, cashier-machine, POS-user, QR-expiry and tax settings
 * screens, with each value a top-level composable lambda that wraps one Text call. Values typed
 * RowScope.() -> Unit match the content slot of Material3 buttons, and the plain () -> Unit values
 * match label and title slots. Because each is a top-level val, the lambda is built once and the
 * same instance is passed on every recomposition. No state is shared, and no call order is
 * required.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * The body never uses the RowScope receiver; it is declared only so the value has the
 * button-content type.
 */
internal val settingsBackButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("‹ ตั้งค่า")
}

internal val addBranchButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("+ เพิ่มสาขา", fontWeight = FontWeight.Bold)
}

internal val branchEditButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("แก้ไข")
}

internal val branchDisableButtonText: @Composable RowScope.() -> Unit = @Composable {
    // 0xFFB33A49 is an ARGB literal with full alpha. The same color is written out again for the
    // cashier delete and user removal buttons, so changing it here does not change them.
    Text("ปิดใช้งานสาขา", color = Color(0xFFB33A49))
}

internal val branchSaveButtonText: @Composable RowScope.() -> Unit = @Composable {
    // The several "บันทึก" and "ยกเลิก" values in this file are separate vals with equal text, so
    // editing one leaves the others unchanged.
    Text("บันทึก")
}

internal val branchCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("ยกเลิก")
}

internal val branchCodeLabel: @Composable () -> Unit = @Composable {
    Text("รหัสสาขา")
}

internal val branchNameLabel: @Composable () -> Unit = @Composable {
    Text("ชื่อสาขา")
}

internal val branchAddressLabel: @Composable () -> Unit = @Composable {
    Text("ที่อยู่")
}

internal val addCashierButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("+ เพิ่มเครื่องแคชเชียร์", fontWeight = FontWeight.Bold)
}

internal val cashierEditButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("แก้ไข")
}

internal val cashierDeleteButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("ลบ", color = Color(0xFFB33A49))
}

internal val cashierSaveButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("บันทึก")
}

internal val cashierCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("ยกเลิก")
}

internal val cashierCodeLabel: @Composable () -> Unit = @Composable {
    Text("รหัสเครื่อง")
}

internal val cashierNameLabel: @Composable () -> Unit = @Composable {
    Text("ชื่อเครื่อง")
}

internal val counterNameLabel: @Composable () -> Unit = @Composable {
    Text("ชื่อเคาน์เตอร์")
}

internal val cashierLocationLabel: @Composable () -> Unit = @Composable {
    Text("ตำแหน่ง")
}

internal val addPosUserButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("+ เพิ่มผู้ใช้งาน POS", fontWeight = FontWeight.Bold)
}

internal val editUserSaveButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("บันทึก")
}

internal val editUserCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("ยกเลิก")
}

internal val editPosUserTitle: @Composable () -> Unit = @Composable {
    // ExtraBold is used for the three dialog-style titles, while the add buttons use Bold.
    Text("แก้ไขผู้ใช้งาน POS", fontWeight = FontWeight.ExtraBold)
}

internal val editUserFullNameLabel: @Composable () -> Unit = @Composable {
    Text("ชื่อ-นามสกุล")
}

internal val editUserEmailLabel: @Composable () -> Unit = @Composable {
    Text("อีเมล")
}

internal val editUserEmployeeCodeLabel: @Composable () -> Unit = @Composable {
    Text("รหัสพนักงาน")
}

internal val editUserPositionLabel: @Composable () -> Unit = @Composable {
    Text("ตำแหน่ง")
}

internal val editUserRoleLabel: @Composable () -> Unit = @Composable {
    // This text stays in English, like addUserRoleLabel.
    Text("Permission Role")
}

internal val editUserNewPinLabel: @Composable () -> Unit = @Composable {
    // The text says that leaving the field empty keeps the current PIN. This lambda only displays
    // that message and checks no input.
    Text("PIN ใหม่ (เว้นว่าง = ไม่เปลี่ยน)")
}

internal val editUserPinHint: @Composable () -> Unit = @Composable {
    // The 4-12 digit range is also written in addUserPinLabel, so the two strings must be changed
    // together to stay consistent.
    Text("PIN พนักงาน 4-12 หลัก")
}

internal val editUserApproverPinLabel: @Composable () -> Unit = @Composable {
    // This text is identical to addUserApproverPinLabel but is kept as a separate value.
    Text("PIN Owner/Manager สำหรับอนุมัติ")
}

internal val removeUserFromBranchButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("ลบผู้ใช้งานจากสาขานี้", color = Color(0xFFB33A49))
}

internal val removeUserTitle: @Composable () -> Unit = @Composable {
    Text("ลบผู้ใช้งานจากสาขา", fontWeight = FontWeight.ExtraBold)
}

internal val addUserConfirmButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("เพิ่มผู้ใช้งาน")
}

internal val addUserCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("ยกเลิก")
}

internal val addPosUserTitle: @Composable () -> Unit = @Composable {
    Text("เพิ่มผู้ใช้งาน POS", fontWeight = FontWeight.ExtraBold)
}

internal val addUserFullNameLabel: @Composable () -> Unit = @Composable {
    Text("ชื่อ-นามสกุล")
}

internal val addUserEmailLabel: @Composable () -> Unit = @Composable {
    // Unlike editUserEmailLabel, this label marks the email as optional.
    Text("อีเมล (เว้นว่างได้)")
}

internal val addUserEmployeeCodeLabel: @Composable () -> Unit = @Composable {
    Text("รหัสพนักงาน")
}

internal val addUserPositionLabel: @Composable () -> Unit = @Composable {
    Text("ตำแหน่ง")
}

internal val addUserRoleLabel: @Composable () -> Unit = @Composable {
    Text("Permission Role")
}

internal val addUserPinLabel: @Composable () -> Unit = @Composable {
    Text("PIN ผู้ใช้งาน 4-12 หลัก")
}

internal val addUserApproverPinLabel: @Composable () -> Unit = @Composable {
    Text("PIN Owner/Manager สำหรับอนุมัติ")
}

internal val confirmRemoveUserButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("ยืนยันลบ")
}

internal val removeUserCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("ยกเลิก")
}

internal val qrExpiryLabel: @Composable () -> Unit = @Composable {
    // The stated range runs from 15 minutes up to 1440 minutes, which is 24 hours. It appears only
    // as text, and nothing here limits the value entered.
    Text("อายุ QR (นาที 15-1440)")
}

internal val qrCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("ยกเลิก")
}

internal val qrSaveButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("บันทึก")
}

internal val taxNameLabel: @Composable () -> Unit = @Composable {
    Text("ชื่อรายการภาษี")
}

internal val taxRateLabel: @Composable () -> Unit = @Composable {
    Text("อัตรา %")
}

internal val taxAddToBillLabel: @Composable () -> Unit = @Composable {
    // This label and taxDeductFromBillLabel name the two opposite tax modes: adding the tax on top
    // of the bill or deducting it from the bill.
    Text("บวกเพิ่มในบิล")
}

internal val taxDeductFromBillLabel: @Composable () -> Unit = @Composable {
    Text("หักออกจากบิล")
}

internal val saveTaxSettingsButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("บันทึกตั้งค่าภาษี")
}

internal val settingsSaveButtonText: @Composable RowScope.() -> Unit = @Composable {
    // This is a generic save text, separate from the branch, cashier, user and QR save values
    // above.
    Text("บันทึก")
}
