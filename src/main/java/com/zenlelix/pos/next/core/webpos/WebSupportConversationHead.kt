/*
 * Holds one support conversation's summary fields, including its latest message and unread store
 * count.
 */
package com.zenlelix.pos.next.core.webpos

data class WebSupportConversationHead(
    val id: String,
    val subject: String,
    val contactName: String,
    val status: String,
    val assignedUserName: String?,
    val latestMessageAt: String?,
    val latestMessagePreview: String?,
    val latestSenderType: String?,
    val unreadStoreCount: Int
)
