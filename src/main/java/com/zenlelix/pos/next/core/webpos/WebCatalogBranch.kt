package com.zenlelix.pos.next.core.webpos

/** Branch offered for selection in the web catalog. */
data class WebCatalogBranch(
    val id: String,
    val name: String,
    val code: String = "",
    val role: String = "",
)
