/*
 * Bundles three device developer-setting flags and derives from them whether any is on, plus a
 * readable list of which ones.
 */
package com.zenlelix.pos.next.core.security

data class AndroidDeveloperSignals(
    val developerOptions: Boolean,
    val usbDebugging: Boolean,
    val wirelessDebugging: Boolean
) {
    val detected: Boolean
        get() = developerOptions || usbDebugging || wirelessDebugging

    /**
     * Comma-joined names of the flags that are on, in a fixed order; USB and wireless on gives
     * "USB Debugging, Wireless Debugging", and none on gives an empty string.
     */
    val details: String
        get() = listOfNotNull(
            "Developer Options".takeIf { developerOptions },
            "USB Debugging".takeIf { usbDebugging },
            "Wireless Debugging".takeIf { wirelessDebugging }
        ).joinToString(", ")
}
