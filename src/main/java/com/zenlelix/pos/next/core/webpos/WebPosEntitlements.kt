/*
 * Holds one tenant and branch's feature flags, menu policy and sales modes, and answers whether a
 * screen or action is allowed. allows first checks the menu policy and then the feature flag,
 * which an optical route grant can replace. The takeaway and dine-in checks build on allows and
 * add sales-mode flags.
 */
package com.zenlelix.pos.next.core.webpos

data class WebPosEntitlements(
    val tenantId: String,
    val branchId: String,
    val features: Map<String, Boolean>,
    val menuPolicy: Map<String, Boolean>,
    val isCustom: Boolean,
    val isInternalTestFull: Boolean,
    val salesModes: WebPosSalesModes,
    val opticalMoreAccess: Map<String, Boolean>,
) {
    fun featureEnabled(code: String): Boolean = features[code] == true
    fun menuEnabled(key: String, parentKey: String? = null): Boolean {
        // The shift menu is allowed under every policy.
        if (key == "main.shift") return true
        // Custom policies only allow explicitly enabled entries; otherwise only explicit false denies.
        if (isCustom) {
            if (menuPolicy[key] != true) return false
            // For example, with a custom policy {a: true}, key "a" with parent "b" is denied
            // because the parent is not enabled.
            return parentKey == null || menuPolicy[parentKey] == true
        }
        // Non-custom policies allow keys that are missing from the map.
        return menuPolicy[key] != false
    }

    fun allows(
        featureCode: String? = null,
        menuKey: String? = null,
        parentMenuKey: String? = null,
        opticalRoute: String? = null,
    ): Boolean {
        if (menuKey != null && !menuEnabled(menuKey, parentMenuKey)) return false
        // With no feature code, the menu check alone decides.
        if (featureCode == null) return true
        // The optical route grant counts only when the feature flag itself is off.
        return featureEnabled(featureCode) ||
            (opticalRoute != null && opticalMoreAccess[opticalRoute] == true)
    }

    fun takeawayAllowed(): Boolean =
        allows("core_pos_sales", "main.sales") && salesModes.takeaway

    /**
     * Dine-in also needs the table_management feature on top of the sales checks.
     */
    fun dineInAllowed(): Boolean =
        allows("core_pos_sales", "main.sales") &&
            featureEnabled("table_management") &&
            salesModes.dineIn
}
