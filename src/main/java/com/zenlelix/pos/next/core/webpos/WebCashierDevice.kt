/*
 * Describes one cashier device with its counter, status and a nullable current user name.
 */
package com.zenlelix.pos.next.core.webpos

data class WebCashierDevice(
    val id: String,
    val code: String,
    val name: String,
    val counterName: String,
    val status: String,
    val currentUserName: String?,
)
