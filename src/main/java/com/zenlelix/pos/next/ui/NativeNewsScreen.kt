/*
 * Shows the news feed for one POS session. A LaunchedEffect polls client.news every 30 seconds,
 * stores the feed, reports its unread count through onUnreadCount, and clears the error on
 * success. The header, an optional error banner with retry, and then a spinner, an empty message
 * or a lazy list are chosen from the feed and error states. A dialog shows the selected item. The
 * states are remembered per session.id, and bumping retryKey restarts the polling effect.
 */
package com.zenlelix.pos.next.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebNewsFeed
import com.zenlelix.pos.next.core.webpos.WebNewsItem
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Shared accent colour for the spinner and the unread counter; it is internal, so other files in
 * the module can use it.
 */
internal val newsBlue = Color(0xFF1677E8)

@Composable
fun NativeNewsScreen(
    client: WebPosClient,
    session: WebPosSession,
    onBack: () -> Unit,
    onTab: (String) -> Unit,
    onUnreadCount: (Int) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed by session.id, so a new session starts with a null feed and shows the spinner until
    // its first load.
    var feed by remember(session.id) { mutableStateOf<WebNewsFeed?>(null) }
    // The selection, error and retry values are kept as MutableState holders as well as delegated
    // locals, because the holders themselves go to NewsItemContent below.
    val selectedState = remember(session.id) { mutableStateOf<WebNewsItem?>(null) }
    var selected by selectedState
    val errorState = remember(session.id) { mutableStateOf<String?>(null) }
    var error by errorState
    val retryState = remember(session.id) { mutableStateOf(0) }
    var retryKey by retryState

    // Reloads the feed every 30 seconds; a retry restarts the loop.
    LaunchedEffect(client, session.id, retryKey) {
        while (true) {
            runCatching { client.news(session) }
                .onSuccess {
                    feed = it
                    // Keeps the selection only if its id is still in the reloaded list, so the
                    // dialog closes for removed items; e.g. with id 7 selected and new ids 5 and
                    // 6, selected becomes null. The kept object is the old item, not the reloaded
                    // copy.
                    selected = selected?.takeIf { current -> it.items.any { item -> item.id == current.id } }
                    onUnreadCount(it.unreadCount)
                    error = null
                }
                .onFailure { cause ->
                    if (cause !is Exception || cause is CancellationException) throw cause
                    error = "load"
                }
            // The delay also runs after a failure, so a failed load is retried 30 seconds later
            // unless retry is pressed first.
            delay(30_000)
        }
    }

    Surface(Modifier.fillMaxSize(), color = Color(0xFFF1F7FF)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onBack, content = ComposableSingletonsNativeNewsScreen.lambda1474531251)
                ComposableSingletonsNativeNewsScreen.lambda1311274860()
                Text(
                    nativeUiText("home.news", "ข่าวสาร"),
                    Modifier.weight(1f),
                    color = Color(0xFF172B4E),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    "${feed?.unreadCount ?: 0} ${nativeUiText("news.unread", "ยังไม่อ่าน")}",
                    color = newsBlue,
                    fontSize = 11.sp
                )
                // Restarts the polling loop, so the feed reloads at once.
                TextButton(onClick = { retryKey++ }, content = ComposableSingletonsNativeNewsScreen.lambda1029681020)
            }
            // Any non-null error shows the banner, and the text branches only on "read"; every
            // other value shows the load-error message.
            if (error != null) {
                Text(
                    if (error == "read") nativeUiText("news.read_error", "บันทึกสถานะอ่านไม่สำเร็จ")
                    else nativeUiText("news.load_error", "โหลดข่าวสารไม่ได้ กรุณาลองอีกครั้ง"),
                    Modifier.padding(horizontal = 18.dp),
                    color = Color(0xFFB42318)
                )
                TextButton(onClick = { retryKey++ }) { Text("ลองอีกครั้ง") }
            }
            when {
                // The spinner appears only before any result. If the first load fails, feed is
                // null but error is set, so this branch and the next are skipped, and the else
                // branch shows a list with no news rows.
                feed == null && error == null -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = newsBlue)
                }
                feed?.items.isNullOrEmpty() && error == null -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        nativeUiText("news.empty", "ยังไม่มีข่าวสารจาก Northwind Support"),
                        color = Color(0xFF71849B)
                    )
                }
                else -> {
                    val items = feed?.items.orEmpty()
                    LazyColumn(
                        Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(9.dp)
                    ) {
                        val content = NewsItemContent(items, selectedState, scope, client, session, retryState, errorState)
                        // Rows are keyed by item id so their state survives the periodic reloads;
                        // LazyColumn requires these keys to be unique.
                        items(items.size, key = { items[it].id }) { index -> content.invoke(this, index) }
                        item(content = ComposableSingletonsNativeNewsScreen.lambda487301276)
                    }
                }
            }
            HomeBottomMenu(active = "sale", onTab = onTab)
        }
    }

    // The dialog is shown whenever selected is non-null; both dismissing and the confirm button
    // clear it.
    selected?.let { item ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = { TextButton(onClick = { selected = null }, content = ComposableSingletonsNativeNewsScreen.lambdaNeg2005472191) },
            title = { Text(item.title, color = Color(0xFF172B4E), fontWeight = FontWeight.Bold) },
            text = {
                Column(
                    Modifier.heightIn(max = 430.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Shows the first ten characters of publishedAt, or the whole string if it is
                    // shorter.
                    Text(item.publishedAt.take(10), color = Color(0xFF71849B), fontSize = 11.sp)
                    item.imageUrl?.let { NewsImage(it) }
                    Text(item.body, color = Color(0xFF172B4E))
                    // Only http and https links get an open button; that button starts an
                    // ACTION_VIEW intent for the URL, and any other scheme shows nothing.
                    item.linkUrl?.takeIf { it.startsWith("https://") || it.startsWith("http://") }?.let { url ->
                        TextButton(onClick = {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }, content = ComposableSingletonsNativeNewsScreen.lambdaNeg861200608)
                    }
                }
            },
            shape = RoundedCornerShape(22.dp),
            containerColor = Color.White
        )
    }
}

@Composable
private fun NewsImage(url: String) {
    // Keyed on the URL so a different image starts empty; while it is null nothing is drawn and no
    // space is taken.
    var image by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url) {
        // Only https URLs are fetched, so an http image URL never shows an image. The fetch runs
        // on the IO dispatcher to keep it off the main thread.
        if (url.startsWith("https://")) {
            image = withContext(Dispatchers.IO) { loadNewsImage(url) }
        }
    }
    image?.let { value ->
        Image(
            value,
            contentDescription = null,
            Modifier.fillMaxWidth().height(170.dp),
            contentScale = ContentScale.Fit
        )
    }
}
