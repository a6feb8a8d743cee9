/*
 * Holds an employee's id, display name and code as an immutable value.
 */
package com.zenlelix.pos.next.core.webpos

data class WebEmployee(
    val id: String,
    val name: String,
    val code: String,
)
