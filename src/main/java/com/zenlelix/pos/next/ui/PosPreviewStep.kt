/*
 * Lists the preview screens in declaration order, each tied to a label string; Sale and SaleFlow
 * share one label.
 */
package com.zenlelix.pos.next.ui

import androidx.annotation.StringRes
import com.zenlelix.pos.next.R

internal enum class PosPreviewStep(@param:StringRes val labelRes: Int) {
    Login(R.string.pos_step_login),
    Branch(R.string.pos_step_branch),
    EmployeePin(R.string.pos_step_employee_pin),
    Counter(R.string.pos_step_counter),
    Sale(R.string.pos_step_sale),
    SaleFlow(R.string.pos_step_sale),
    Checkout(R.string.pos_step_checkout)
}
