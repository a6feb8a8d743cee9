package com.zenlelix.pos.next.ui

private object SalePanelNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
