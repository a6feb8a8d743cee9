/*
 * Bundles one job's ids, printer role, text and JSON payloads, metadata and target printer
 * profile.
 */
package com.zenlelix.pos.next.core.print

import org.json.JSONObject

data class NativePrintJob(
  val id: String,
  val attemptId: String,
  val printerRole: String,
  val payloadText: String,
  val payloadJson: JSONObject,
  val metadata: JSONObject,
  val printer: NativePrinterProfile,
)
