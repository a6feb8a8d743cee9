package com.zenlelix.pos.next.core.webpos

/**
 * Single store (by tenant id) with its branches.
 */
data class WebStore(
    val tenantId: String,
    val name: String,
    val branches: List<WebBranch>
)
