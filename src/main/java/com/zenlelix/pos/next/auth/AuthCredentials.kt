package com.zenlelix.pos.next.auth

data class AuthCredentials(
    val storeCode: String,
    val employeePin: String,
)
