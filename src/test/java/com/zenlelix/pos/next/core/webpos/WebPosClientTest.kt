/*
 * Drives WebPosClient against the in-process POS Web server through the whole sign-in chain: store
 * code, branch, employee, PIN and device. It then checks that the claimed session outlives the
 * client object. A second client built on the same application reads the session back, logging out
 * clears it, and a third client built afterwards finds none.
 */
package com.zenlelix.pos.next.core.webpos

import org.robolectric.RuntimeEnvironment
import com.zenlelix.pos.next.BuildConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.posweb.PosWebServer

@RunWith(RobolectricTestRunner::class)
class WebPosClientTest {
    private val server = PosWebServer()

    @Before fun start() { AndroidKeyStoreStandIn.install(); server.start() }

    @After fun stop() { server.stop() }

    private fun newClient() = WebPosClient(BuildConfig.WEB_POS_API_URL, RuntimeEnvironment.getApplication())

    @Test
    fun savedSessionIsRestoredByANewClientUntilLogout() = runBlocking {
        val first = newClient()
        val store = first.findStore("ZEN001")
        first.selectEntryBranch(store.branches.first().id)
        first.verifyEmployee("STF01")
        first.verifyEmployeePin("333333")
        // The session claimDevice returns is what a new client must restore.
        val session = first.claimDevice(first.listEntryDevices().devices.first().id, false)

        // A new client on the same application is how a restarted app reads the saved session.
        val restarted = newClient()
        assertEquals(session, restarted.synchronizedShiftSession())
        assertTrue(restarted.logoutCurrentPosSession())
        // Checked on this client and then on a fresh one, so the logout shows both in the client
        // and in what a new client reads back.
        assertNull(restarted.synchronizedShiftSession())
        assertNull(newClient().synchronizedShiftSession())
    }
}
