/*
 * Maps a list index to a key by applying the key function to that branch.
 */
package com.zenlelix.pos.next.ui

internal class BranchPanelKey(
    private val key: (PreviewBranch) -> Any,
    private val items: List<PreviewBranch>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
