package com.zenlelix.pos.next.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenlelix.pos.next.core.webpos.WebNewsItem
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

import kotlinx.coroutines.CoroutineScope

/**
 * Item content for a lazy list built from a count. The caller's count must not exceed items.size.
 */
private class NewsItemContent(
    private val items: List<WebNewsItem>,
    private val selected: MutableState<WebNewsItem?>,
    private val scope: CoroutineScope,
    private val client: WebPosClient,
    private val session: WebPosSession?,
    private val revision: MutableState<Int>,
    private val error: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException when index is outside items. There is no empty-list
        // guard here.
        val item = items[index]
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick =
                            remember(selected, item, scope, client, session, revision, error) {
                                // Keyed on item as well as the shared state, so a slot reused for
                                // another index gets a new handler instead of one still acting on
                                // the previous item.
                                NewsItemClick(
                                    item = item,
                                    scope = scope,
                                    selected = selected,
                                    client = client,
                                    session = session,
                                    revision = revision,
                                    error = error,
                                )
                            },
                    ),
            shape = RoundedCornerShape(18.dp),
            shadowElevation = 2.dp,
            color = Color.White,
        ) {
            NewsItemBody(item = item)
        }
    }
}
