/*
 * Declares a login call that yields a NativeBootstrap session, which readProducts then takes to
 * fetch catalog items.
 */
package com.zenlelix.pos.next.auth

interface NativeBootstrapGateway {
    suspend fun login(storeCode: String, employeePin: String, branchId: String, deviceId: String): NativeBootstrap

    suspend fun readProducts(session: NativeBootstrap): List<NativeCatalogItem>
}
