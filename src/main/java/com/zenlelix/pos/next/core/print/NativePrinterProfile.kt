/*
 * Holds one printer's connection settings, paper width in millimetres and free-form JSON metadata.
 */
package com.zenlelix.pos.next.core.print

import org.json.JSONObject

data class NativePrinterProfile(
    val id: String,
    val name: String,
    val connectionType: String,
    val ipAddress: String?,
    val port: Int?,
    val paperWidthMm: Int,
    val metadata: JSONObject,
)
