package com.zenlelix.pos.next.ui

private object BranchPanelNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
