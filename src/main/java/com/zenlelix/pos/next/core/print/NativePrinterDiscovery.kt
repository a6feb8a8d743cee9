/*
 * Finds printers over USB, paired Bluetooth and the local IPv4 network, and turns each one into a
 * NativePrinterCandidate with an id, display name, mode, fingerprint and JSON metadata. The three
 * lookups are independent. Each returns an empty list when the system service, permission or local
 * address it needs is missing. The LAN scan uses activeIpv4 to choose the subnet and portOpen to
 * test each host, running the probes on a short-lived thread pool. lan blocks its caller until
 * every probe has finished.
 */
package com.zenlelix.pos.next.core.print

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.json.JSONObject

object NativePrinterDiscovery {
    fun usb(context: Context): List<NativePrinterCandidate> {
        val manager = context.applicationContext.getSystemService(UsbManager::class.java) ?: return emptyList()
        // Sorting by vendor id, then product id, then device name keeps the order stable between
        // calls.
        return manager.deviceList.values
            .sortedWith(compareBy<UsbDevice> { it.vendorId }.thenBy { it.productId }.thenBy { it.deviceName })
            // Keep only devices exposing an outbound bulk or interrupt endpoint.
            .filter { device ->
                device.interfaceCount.let { count ->
                    (0 until count).any { interfaceIndex ->
                        val iface = device.getInterface(interfaceIndex)
                        (0 until iface.endpointCount).any { endpointIndex ->
                            val endpoint = iface.getEndpoint(endpointIndex)
                            endpoint.direction == UsbConstants.USB_DIR_OUT &&
                                (
                                    endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK ||
                                        endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT
                                    )
                        }
                    }
                }
            }
            .map { device ->
                val vendor = device.vendorId.toString(16).uppercase()
                // The display name uses uppercase hex while the id keeps decimal values, so vendor
                // 1208 appears as "4B8" in the name and as "1208" in the id.
                val product = device.productId.toString(16).uppercase()
                // The id and fingerprint are built the same way, so here they are always equal.
                NativePrinterCandidate(
                    id = "usb:${device.vendorId}:${device.productId}:${device.deviceName}",
                    name = "USB Printer $vendor:$product",
                    mode = "usb",
                    fingerprint = "usb:${device.vendorId}:${device.productId}:${device.deviceName}",
                    metadata = JSONObject()
                        .put("usb_vendor_id", device.vendorId)
                        .put("usb_product_id", device.productId)
                        .put("usb_device_id", device.deviceId)
                        .put("usb_device_name", device.deviceName)
                        .put("transport_mode", "usb"),
                )
            }
    }

    fun bluetooth(context: Context): List<NativePrinterCandidate> {
        // From API 31 (S) onward, reading bonded devices needs BLUETOOTH_CONNECT, so the method
        // returns an empty list when that permission is not granted.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return emptyList()
        }
        val manager = context.applicationContext.getSystemService(BluetoothManager::class.java) ?: return emptyList()
        val adapter = manager.adapter ?: return emptyList()
        // Only devices that are already paired are listed; no scan is started. Sorting uses the
        // name, falling back to the address when the name is null.
        return adapter.bondedDevices.orEmpty()
            .sortedBy { it.name ?: it.address }
            .map { device ->
                val name = device.name?.trim().orEmpty().ifBlank { "Bluetooth ${device.address}" }
                NativePrinterCandidate(
                    id = "bluetooth:${device.address}",
                    name = name,
                    mode = "bluetooth",
                    fingerprint = "bluetooth:${device.address.lowercase(Locale.ROOT)}",
                    metadata = JSONObject()
                        .put("bluetooth_address", device.address)
                        .put("bluetooth_name", name)
                        .put("transport_mode", "bluetooth"),
                )
            }
    }

    fun lan(port: Int = 9100): List<NativePrinterCandidate> {
        val localAddress =
            activeIpv4()
                ?: return emptyList()
        val localHost = localAddress.hostAddress ?: return emptyList()
        val octets =
            localHost
                .split(".")
                .mapNotNull { it.toIntOrNull() }
        // Any host string that does not split into four numeric parts ends the scan with no
        // results.
        if (octets.size != 4) return emptyList()

        val prefix =
            octets
                .take(3)
                .joinToString(".")
                .let { "$it." }
        val skipHost = octets[3]
        // With 24 threads and a 160 ms connect timeout, the 253 probes run in about 11 rounds,
        // roughly 1.8 s if every host times out.
        val pool = Executors.newFixedThreadPool(24)
        return try {
            // Probe every other host of the local /24 subnet in parallel.
            val tasks =
                (1..254)
                    .filter { it != skipHost }
                    .map { hostPart ->
                        Callable<NativePrinterCandidate?> {
                            val ip = "$prefix$hostPart"
                            if (portOpen(ip, port)) {
                                NativePrinterCandidate(
                                    id = "lan:$ip:$port",
                                    name = "LAN Printer · $ip",
                                    mode = "lan",
                                    fingerprint = "lan:$ip:$port",
                                    ipAddress = ip,
                                    port = port,
                                    metadata =
                                        JSONObject()
                                            .put("transport_mode", "lan")
                                            .put("discovery", "local_ipv4_port_9100"),
                                )
                            } else {
                                null
                            }
                        }
                    }
            pool
                .invokeAll(tasks)
                .mapNotNull {
                    // A task that threw or was cancelled is dropped, so one bad probe does not
                    // fail the whole scan.
                    runCatching { it.get() }.getOrNull()
                }.sortedBy { it.ipAddress }
        } finally {
            // This runs even if building or invoking the tasks throws, so the pool threads never
            // outlive the call.
            pool.shutdownNow()
        }
    }

    /**
     * Returns true only when a TCP connect succeeds within 160 ms. Refusal, timeout or any other
     * exception counts as closed, and use closes the socket straight away.
     */
    private fun portOpen(ip: String, port: Int): Boolean =
        runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, port), 160)
            }
        }.isSuccess

    /**
     * Picks the first site-local IPv4 address on an interface that is up and not loopback. An
     * interface whose state cannot be read is skipped. With several networks, the result follows
     * the enumeration order, not any preference.
     */
    private fun activeIpv4(): Inet4Address? =
        runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }
            .getOrDefault(emptyList())
            .asSequence()
            .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
            .flatMap { iface ->
                Collections
                    .list(iface.inetAddresses)
                    .asSequence()
                    .filterIsInstance<Inet4Address>()
            }.firstOrNull { it.isSiteLocalAddress && !it.isLoopbackAddress }
}
