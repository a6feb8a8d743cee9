package com.zenlelix.pos.next.core.webpos

/** One page of the web catalog, with the branch it belongs to. */
data class WebCatalogPage(
    val items: List<WebCatalogRow>,
    val page: Int,
    val totalPages: Int,
    val total: Int,
    val editable: Boolean,
    val branchId: String,
    val branchName: String,
    val categories: List<String> = emptyList(),
    val branches: List<WebCatalogBranch> = emptyList(),
)
