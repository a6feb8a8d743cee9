/*
 * Value holder for a configured printer; the data class gives equality and copy.
 */
package com.zenlelix.pos.next.ui

internal data class ConfiguredPrinter(val profileId: String, val name: String, val mode: String, val paper: Int, val status: String, val purposes: List<String>)
