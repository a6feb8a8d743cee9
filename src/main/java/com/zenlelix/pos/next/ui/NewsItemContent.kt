/*
 * Renders each news entry of a lazy list as a clickable white card and handles taps on it. The
 * list passes an index to NewsItemContent.invoke, which looks up the item, remembers a click
 * handler keyed on its inputs and draws the title, date and read label. A tap sets the
 * caller-owned selected state at once. For an unread item, the tap also launches a coroutine that
 * marks the item read on the server, then either bumps the shared revision or stores an error
 * marker.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenlelix.pos.next.core.webpos.WebNewsItem
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Item content for a lazy list built from a count. The caller's count must not exceed items.size.
 * It is not itself a composable function type: a class implementing one gets no working bridge
 * method at run time, so the list calls invoke from a lambda.
 */
internal class NewsItemContent(
    private val items: List<WebNewsItem>,
    private val selected: MutableState<WebNewsItem?>,
    private val scope: CoroutineScope,
    private val client: WebPosClient,
    private val session: WebPosSession,
    private val revision: MutableState<Int>,
    private val error: MutableState<String?>,
) {
    @Composable
    fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // An index past the end of items throws here instead of drawing an empty card.
        val item = items[index]
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick =
                            remember(selected, item, scope, client, session, revision, error) {
                                // Keyed on every constructor argument, so recompositions reuse the
                                // same handler until one of them changes.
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

/** Opens the item and, while it is unread, marks it read. */
private class NewsItemClick(
    private val item: WebNewsItem,
    private val scope: CoroutineScope,
    private val selected: MutableState<WebNewsItem?>,
    private val client: WebPosClient,
    private val session: WebPosSession,
    private val revision: MutableState<Int>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * Selection happens synchronously on the tap, while the network call runs later in the
     * caller's scope.
     */
    override fun invoke() {
        selected.value = item
        // Read items skip the network call, so a tap only reselects them.
        if (!item.isRead) {
            scope.launch {
                // runCatching would also catch coroutine cancellation, so onFailure rethrows it to
                // let the scope cancel normally.
                runCatching { client.markNewsRead(item.id, session) }
                    .onSuccess {
                        // Bumping the revision restarts the polling effect, so the feed and
                        // unread count reload at once instead of after up to 30 seconds.
                        revision.value++
                        error.value = null
                    }.onFailure { cause ->
                        if (cause is CancellationException) throw cause
                        // The marker replaces any earlier error, and a later successful mark
                        // resets it to null.
                        error.value = "read"
                    }
            }
        }
    }
}

/**
 * The column takes the width left after the gap and label, so long titles wrap instead of pushing
 * the label off the card.
 */
@Composable
private fun NewsItemBody(item: WebNewsItem) {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                item.title,
                color = Color(0xFF172B4E),
                fontWeight = if (item.isRead) FontWeight.SemiBold else FontWeight.ExtraBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // take(10) keeps the first ten characters, so a value shaped YYYY-MM-DDThh:mm shows as
            // YYYY-MM-DD, and shorter strings show whole.
            Text(item.publishedAt.take(10), color = Color(0xFF71849B), fontSize = 10.sp)
        }
        Spacer(Modifier.width(8.dp))
        // The Thai word for read appears on read items, and the word for new on all others.
        Text(if (item.isRead) "อ่านแล้ว" else "ใหม่", color = newsBlue, fontSize = 10.sp)
    }
}
