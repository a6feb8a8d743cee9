/*
 * Draws one branch row of a lazy list as a selectable card, with the branch's name and a code
 * label, and highlights the selected branch.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class BranchPanelItemContent(
    private val items: List<PreviewBranch>,
    private val selectedBranch: PreviewBranch,
    private val onSelect: (PreviewBranch) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val branch = items[index]
        val name = stringResource(id = branch.nameRes)
        val label = stringResource(id = com.zenlelix.pos.next.R.string.pos_branch_code, branch.code)
        // Selection compares ids only, so any branch with the selected branch's id shows as
        // selected.
        val selected = branch.id == selectedBranch.id
        // Keyed on onSelect and branch, so the click lambda is rebuilt only when one of them
        // changes.
        val onClick = remember(
            onSelect,
            branch
        ) {
            {
                onSelect(branch)
            }
        }
        SelectableCard(
            title = name,
            subtitle = label,
            selected = selected,
            onClick = onClick,
        )
    }
}
