/*
 * Carries an error code and status, both also shown in its message.
 */
package com.zenlelix.pos.next.core.webpos

class WebPosApiException(
    val code: String,
    val status: Int,
) : Exception("POS API: $code ($status)")
