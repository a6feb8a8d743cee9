/*
 * Maps a list index to that branch's content type through the supplied function.
 */
package com.zenlelix.pos.next.ui

internal class BranchPanelContentType(
    private val contentType: (PreviewBranch) -> Any?,
    private val items: List<PreviewBranch>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
