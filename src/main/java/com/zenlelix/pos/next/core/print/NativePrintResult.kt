/*
 * Reports the bytes sent, the transport name and the provider's job id.
 */
package com.zenlelix.pos.next.core.print

data class NativePrintResult(
  val bytesSent: Int,
  val transport: String,
  val providerJobId: String,
)
