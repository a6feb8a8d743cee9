/*
 * Key function that ignores its item and always returns null.
 */
package com.zenlelix.pos.next.ui

private object NativePaymentSettingsItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
