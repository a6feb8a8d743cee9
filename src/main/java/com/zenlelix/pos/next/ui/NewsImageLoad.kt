/*
 * Downloads a URL's bytes and decodes them into a Compose bitmap, returning null if the fetch or
 * decode fails.
 */
package com.zenlelix.pos.next.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URL

internal suspend fun loadNewsImage(url: String): ImageBitmap? =
    runCatching {
        URL(url).openConnection().apply {
            // Timeouts are in milliseconds, so a stalled host fails instead of hanging.
            connectTimeout = 8000
            readTimeout = 8000
        }.getInputStream().use { stream ->
            BitmapFactory.decodeStream(stream)?.asImageBitmap()
        }
    }.getOrNull()
