/*
 * Stand-in for a LAN receipt printer: a raw TCP listener on 127.0.0.1, as a real one listens on
 * port 9100, that keeps the bytes of each connection. seed.json's printers point at it.
 */
package stubs.printer

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class PrinterStandIn(private val port: Int = 9100) {
    /** What each connection sent, in order. */
    val received = CopyOnWriteArrayList<ByteArray>()
    private var server: ServerSocket? = null

    fun start(): PrinterStandIn {
        val socket = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", port)) }
        server = socket
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                client.use { received.add(it.getInputStream().readBytes()) }
            }
        }
        return this
    }

    fun stop() = server?.close()
}
