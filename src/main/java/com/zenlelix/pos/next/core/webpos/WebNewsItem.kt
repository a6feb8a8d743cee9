/*
 * One news entry, with optional image and link URLs and separate latest and read flags.
 */
package com.zenlelix.pos.next.core.webpos

data class WebNewsItem(
    val id: String,
    val title: String,
    val body: String,
    val publishedAt: String,
    val imageUrl: String?,
    val linkUrl: String?,
    val isLatest: Boolean,
    val isRead: Boolean,
)
