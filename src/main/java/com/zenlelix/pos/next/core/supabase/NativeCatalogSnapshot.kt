/*
 * Groups tenant and branch names with catalog items and the set of enabled feature names.
 */
package com.zenlelix.pos.next.core.supabase

import com.zenlelix.pos.next.auth.NativeCatalogItem

data class NativeCatalogSnapshot(
    val tenantName: String,
    val branchName: String,
    val items: List<NativeCatalogItem>,
    val enabledFeatures: Set<String>,
)
