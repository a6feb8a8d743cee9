/*
 * Branch choice with a required id; its code and name may be null.
 */
package com.zenlelix.pos.next.core.webpos

data class WebShiftBranchOption(val id: String, val code: String?, val name: String?)
