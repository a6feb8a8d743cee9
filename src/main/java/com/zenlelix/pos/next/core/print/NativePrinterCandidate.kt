/*
 * Describes one printer by id, name, mode and fingerprint; ipAddress and port may be null, and
 * metadata defaults to an empty JSONObject.
 */
package com.zenlelix.pos.next.core.print

import org.json.JSONObject

data class NativePrinterCandidate(
  val id: String,
  val name: String,
  val mode: String,
  val fingerprint: String,
  val ipAddress: String? = null,
  val port: Int? = null,
  val metadata: JSONObject = JSONObject(),
)
