/*
 * Pairs news items with an unread count; nothing here checks that the two agree.
 */
package com.zenlelix.pos.next.core.webpos

data class WebNewsFeed(
    val items: List<WebNewsItem>,
    val unreadCount: Int,
)
