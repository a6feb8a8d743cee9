/*
 * Holds one support conversation's subject, status, optional assignee and its messages.
 */
package com.zenlelix.pos.next.core.webpos

data class WebSupportConversationSnapshot(
    val id: String,
    val subject: String,
    val status: String,
    val assignedUserName: String?,
    val messages: List<WebSupportMessage>
)
