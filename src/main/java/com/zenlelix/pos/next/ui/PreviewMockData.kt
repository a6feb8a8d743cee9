/*
 * Read-only lists stand in for server data in the preview flow: three branches, two counters and
 * six products. Each entry is built from an id string, a string resource for its shown name and
 * further positional fields.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.ui.graphics.Color
import com.zenlelix.pos.next.R

/** The preview flow's own branches, counters and products: nothing of them comes from a server. */
internal val previewBranches = listOf(
    PreviewBranch("branch-main", R.string.pos_branch_main, "B001"),
    PreviewBranch("branch-onnut", R.string.pos_branch_onnut, "B002"),
    PreviewBranch("branch-phetchaburi", R.string.pos_branch_phetchaburi, "B003"),
)

/** The first counter is the one submitPin opens the Counter step on. */
internal val previewCounters = listOf(
    PreviewCounter("counter-1", R.string.pos_counter_phetchaburi_1, "C01", "", true),
    PreviewCounter("counter-2", R.string.pos_counter_phetchaburi_2, "C02", "สมศรี", false),
)

/**
 * Products are built positionally from an id, a name resource, a category resource, a whole
 * number, a card color and a two-character tag. Three sit in the service category, two in the
 * product category and one in the promotion category.
 */
internal val previewProducts = listOf(
    PreviewProduct("mens-haircut", R.string.pos_product_mens_haircut, R.string.pos_category_service, 250, Color(0xFF176DED), "ตผ"),
    PreviewProduct("cut-style", R.string.pos_product_cut_style, R.string.pos_category_service, 350, Color(0xFF7A5AF8), "จท"),
    PreviewProduct("wash-dry", R.string.pos_product_wash_dry, R.string.pos_category_service, 150, Color(0xFF0BA5EC), "สด"),
    PreviewProduct("hair-wax", R.string.pos_product_hair_wax, R.string.pos_category_product, 220, Color(0xFFF79009), "วก"),
    PreviewProduct("pomade", R.string.pos_product_pomade, R.string.pos_category_product, 290, Color(0xFF12B76A), "พม"),
    PreviewProduct("service-voucher", R.string.pos_product_service_voucher, R.string.pos_category_promotion, 500, Color(0xFFD92D45), "บก"),
)
