/*
 * Carries an error code and a retryable flag alongside the message and optional cause.
 */
package com.zenlelix.pos.next.core.print

class NativePrintException(
  val code: String,
  val retryable: Boolean,
  message: String,
  cause: Throwable? = null,
) : Exception(message, cause)
