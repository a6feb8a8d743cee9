/*
 * Names one device command by id and type, with its issue time as text.
 */
package com.zenlelix.pos.next.core.webpos

data class WebDeviceAction(val id: String, val commandType: String, val issuedAt: String)
