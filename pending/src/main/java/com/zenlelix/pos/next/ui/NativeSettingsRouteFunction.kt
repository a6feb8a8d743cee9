package com.zenlelix.pos.next.ui

import androidx.compose.runtime.MutableState

private class NativeSettingsRouteFunction(
    private val onTab: (String) -> Unit,
    private val page: MutableState<String>
) : (String) -> Unit {
    /**
     * Passes the stored tab callback and page state along with the requested page.
     */
    override fun invoke(requestedPage: String) {
        routeBottom(onTab, page, requestedPage)
    }
}
