/*
 * Turns raw item notes into receipt text. Ordinary non-blank lines are kept, trimmed and in order,
 * while marker-prefixed lines are URL-decoded and added after them as labelled detail lines.
 */
package com.zenlelix.pos.next.core.print

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

private const val ITEM_DETAIL_MARKER = "[[ZENLELIX_ITEM_DETAIL]]:"

internal fun printableReceiptItemNotes(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    val visibleLines = mutableListOf<String>()
    val details = mutableListOf<String>()
    raw.replace("\r\n", "\n").replace("\r", "\n").lineSequence().forEach { line ->
        val cleaned = line.trim()
        if (cleaned.isEmpty()) return@forEach
        if (cleaned.startsWith(ITEM_DETAIL_MARKER)) {
            val encoded = cleaned.removePrefix(ITEM_DETAIL_MARKER)
            val decoded = runCatching { URLDecoder.decode(encoded, StandardCharsets.UTF_8.name()) }
                .getOrNull()
                ?.trim()
            // Details that fail to decode, decode to empty text or still contain the marker are
            // dropped, so a bad escape never stops printing.
            if (!decoded.isNullOrEmpty() && !decoded.contains(ITEM_DETAIL_MARKER)) details.add(decoded)
            return@forEach
        }
        visibleLines.add(cleaned)
    }
    // Example: "a" then a marker line "x%20y" gives "a" followed by the labelled "x y". The result
    // is null when no line survives.
    return (visibleLines + details.map { "รายละเอียด: $it" })
        .joinToString("\n")
        .takeIf { it.isNotBlank() }
}
