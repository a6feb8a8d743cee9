package com.zenlelix.pos.next.core.print

import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import org.json.JSONObject

/**
 * Reads a claimed print job and sends it to its printer as ESC/POS bytes: Thai text in TIS-620,
 * the job's QR image (if any) as a raster, then a feed and a cut; a cash drawer job sends only the
 * drawer pulse. A printer is reached the way discovery found it: LAN on its raw port,
 * a paired Bluetooth printer over SPP, or a USB printer's outbound bulk endpoint.
 */
class NativePrinterTransport(context: Context) {
    private val context = context.applicationContext

    fun parseJob(row: JSONObject): NativePrintJob {
        val printer = row.optJSONObject("printer")
            ?: throw NativePrintException("printer_not_assigned", false, "No printer is assigned to this job")
        val connectionType = printer.optString("connection_type")
        if (connectionType !in setOf("lan", "bluetooth", "usb")) {
            throw NativePrintException("unsupported_printer_connection", false, "Unsupported printer connection: $connectionType")
        }
        val payload = row.optJSONObject("payload") ?: JSONObject()
        val text = payload.optString("text")
        if (text.isBlank() && row.optString("printer_role") != "cash_drawer") throw NativePrintException("empty_print_payload", false, "The print job has nothing to print")
        return NativePrintJob(
            id = row.optString("id"),
            attemptId = row.optString("agent_attempt_id"),
            printerRole = row.optString("printer_role", "receipt"),
            payloadText = text,
            payloadJson = payload,
            metadata = row.optJSONObject("metadata") ?: JSONObject(),
            printer = NativePrinterProfile(
                id = printer.optString("id"),
                name = printer.optString("name"),
                connectionType = connectionType,
                ipAddress = printer.optString("ip_address").takeIf { it.isNotBlank() },
                port = printer.optInt("port", 0).takeIf { it > 0 },
                paperWidthMm = printer.optInt("paper_width_mm", 80),
                metadata = printer.optJSONObject("metadata") ?: JSONObject(),
            ),
        )
    }

    fun print(job: NativePrintJob): NativePrintResult {
        val bytes = if (job.printerRole == "cash_drawer") CASH_DRAWER_PULSE else byteArrayOf(0x1B, 0x40) +
            (job.payloadText.trimEnd() + "\n").toByteArray(charset("TIS-620")) + qrRaster(job) + "\n\n\n".toByteArray() + byteArrayOf(0x1D, 0x56, 0x42, 0x00)
        val printer = job.printer
        try {
            when (printer.connectionType) {
                "lan" -> Socket().use { socket ->
                    val host = printer.ipAddress ?: throw NativePrintException("printer_address_missing", false, "The LAN printer has no address")
                    socket.connect(InetSocketAddress(host, printer.port ?: 9100), 5_000)
                    socket.soTimeout = 10_000
                    socket.getOutputStream().apply { write(bytes); flush() }
                }
                "bluetooth" -> {
                    val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
                        ?: throw NativePrintException("bluetooth_unavailable", false, "Bluetooth is not available")
                    val device = adapter.getRemoteDevice(printer.metadata.optString("bluetooth_address").uppercase())
                    device.createRfcommSocketToServiceRecord(SERIAL_PORT_SERVICE).use { socket ->
                        socket.connect()
                        socket.outputStream.apply { write(bytes); flush() }
                    }
                }
                else -> printUsb(printer.metadata, bytes)
            }
        } catch (error: IOException) {
            throw NativePrintException("printer_unreachable", true, error.message ?: "The printer did not accept the job", error)
        } catch (error: SecurityException) {
            throw NativePrintException("printer_permission_denied", false, error.message ?: "Printer access is not permitted", error)
        }
        return NativePrintResult(bytes.size, printer.connectionType, "${printer.connectionType}:${printer.id}:${job.id}")
    }

    /** The payload's `qr_image` (a PNG data URI) as an ESC/POS raster (`GS v 0`), scaled down to the paper's printable width. */
    private fun qrRaster(job: NativePrintJob): ByteArray {
        val png = job.payloadJson.optString("qr_image").takeIf { it.startsWith("data:image/") }
            ?.let { Base64.decode(it.substringAfter(','), Base64.DEFAULT) } ?: return ByteArray(0)
        val decoded = BitmapFactory.decodeByteArray(png, 0, png.size) ?: return ByteArray(0)
        val dots = if (job.printer.paperWidthMm >= 80) 576 else 384
        val image = if (decoded.width <= dots) decoded else Bitmap.createScaledBitmap(decoded, dots, decoded.height * dots / decoded.width, false)
        val rowBytes = (image.width + 7) / 8
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00, rowBytes.toByte(), (rowBytes shr 8).toByte(), image.height.toByte(), (image.height shr 8).toByte()))
        for (y in 0 until image.height) for (column in 0 until rowBytes) {
            out.write((0 until 8).fold(0) { bits, bit ->
                val x = column * 8 + bit
                val pixel = if (x < image.width) image.getPixel(x, y) else Color.WHITE
                // A dot is printed for an opaque pixel darker than mid-grey.
                if (Color.alpha(pixel) >= 128 && Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114 < 128_000) bits or (0x80 shr bit) else bits
            })
        }
        return out.toByteArray()
    }

    private fun printUsb(metadata: JSONObject, bytes: ByteArray) {
        val manager = context.getSystemService(UsbManager::class.java)
            ?: throw NativePrintException("usb_unavailable", false, "USB host is not available")
        val device = manager.deviceList.values.firstOrNull {
            it.vendorId == metadata.optInt("usb_vendor_id") && it.productId == metadata.optInt("usb_product_id") &&
                it.deviceName == metadata.optString("usb_device_name")
        } ?: throw NativePrintException("printer_unreachable", true, "The USB printer is not connected")
        if (!manager.hasPermission(device)) throw NativePrintException("printer_permission_denied", false, "USB permission is not granted")
        val (usbInterface, endpoint) = (0 until device.interfaceCount).map { device.getInterface(it) }.firstNotNullOfOrNull { iface ->
            (0 until iface.endpointCount).map { iface.getEndpoint(it) }
                .firstOrNull { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
                ?.let { iface to it }
        } ?: throw NativePrintException("usb_endpoint_missing", false, "The USB printer has no outbound endpoint")
        val connection = manager.openDevice(device) ?: throw NativePrintException("printer_unreachable", true, "The USB printer could not be opened")
        try {
            connection.claimInterface(usbInterface, true)
            var offset = 0
            while (offset < bytes.size) {
                val sent = connection.bulkTransfer(endpoint, bytes, offset, minOf(16_384, bytes.size - offset), 5_000)
                if (sent <= 0) throw NativePrintException("printer_unreachable", true, "The USB printer stopped accepting data")
                offset += sent
            }
        } finally {
            connection.close()
        }
    }

    private companion object {
        val SERIAL_PORT_SERVICE: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /** ESC p: a pulse on the drawer kick's pin 2, on for 50 ms and off for 500 ms. */
        val CASH_DRAWER_PULSE = byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())
    }
}
