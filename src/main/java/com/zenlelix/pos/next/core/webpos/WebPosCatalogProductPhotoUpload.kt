/*
 * Uploads a photo for one catalog product to the POS server as a multipart POST, using the
 * client's base URL, cookie manager and optional secure session store. The image at the Uri is
 * first encoded into display and thumbnail JPEGs with their sizes. Five text fields and then the
 * two JPEG parts are written with a random boundary, and any returned Set-Cookie headers are
 * stored. The reply must be 2xx JSON with no error and with data naming the same product and an
 * asset; otherwise WebPosApiException is thrown. The private writers each frame one multipart part
 * in UTF-8 with CRLF line ends.
 */
package com.zenlelix.pos.next.core.webpos

import android.content.Context
import android.net.Uri
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun WebPosClient.uploadCatalogProductPhoto(
    session: WebPosSession,
    context: Context,
    branchId: String,
    productId: String,
    uri: Uri,
): Unit = withContext(Dispatchers.IO) {
    // The application context is passed, so the encoder never holds the caller's context.
    val photo = NativeCatalogPhotoEncoder.encode(context.applicationContext, uri)
    val url = URL("$base/api/pos/product-media/$productId")
    val connection = url.openConnection() as HttpURLConnection
    // Random hex is appended so the boundary is very unlikely to occur inside the JPEG bytes,
    // which would end a part early.
    val boundary = "ZenleLixProductPhoto" + UUID.randomUUID().toString().replace("-", "")
    try {
        // Redirects are not followed, so a 3xx reply goes down the error path below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10000
        connection.readTimeout = 35000
        connection.requestMethod = "POST"
        connection.doOutput = true
        // Chunked mode streams the body as it is written instead of buffering the whole request to
        // learn its length.
        connection.setChunkedStreamingMode(8192)
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "ZenleLix-Native-Android/2")
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // Only the Cookie entry from the cookie manager is copied, with its values joined by "; ".
        cookieManager.get(url.toURI(), emptyMap<String, List<String>>())
            .forEach { (name, values) ->
                if (name.equals("Cookie", ignoreCase = true)) {
                    connection.setRequestProperty("Cookie", values.joinToString("; "))
                }
            }
        // Closing the stream in use finishes the body before responseCode sends the request and
        // waits for the reply.
        connection.outputStream.buffered().use { output ->
            output.writeTextPart(boundary, "branch_id", branchId)
            output.writeTextPart(boundary, "display_width", photo.displayWidth.toString())
            output.writeTextPart(boundary, "display_height", photo.displayHeight.toString())
            output.writeTextPart(boundary, "thumbnail_width", photo.thumbnailWidth.toString())
            output.writeTextPart(boundary, "thumbnail_height", photo.thumbnailHeight.toString())
            output.writeJpegPart(boundary, "display", photo.display)
            output.writeJpegPart(boundary, "thumbnail", photo.thumbnail)
            // The closing delimiter ends with "--" after the last part.
            output.writeString("--$boundary--\r\n")
        }
        val status = connection.responseCode
        val fresh = connection.headerFields
            .filterKeys { it?.equals("Set-Cookie", ignoreCase = true) == true }
        if (fresh.isNotEmpty()) {
            cookieManager.put(url.toURI(), fresh)
            // A failure to persist cookies is swallowed so it cannot fail an upload that
            // succeeded.
            runCatching { secureSessionStore?.save(fresh.values.flatten()) }
        }
        // If the error stream is null, text becomes empty, JSONObject("") throws, and the
        // invalid-response error is raised.
        val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readText().take(12_000) }
        val payload = runCatching { JSONObject(text.orEmpty()) }
            .getOrElse { throw WebPosApiException("product_media_invalid_response", status) }
        if (status !in 200..299 || !payload.isNull("error")) {
            val code = payload.optJSONObject("error")?.optString("code")?.takeIf { it.isNotBlank() }
            // For example, a 500 reply with no error code gives "product_media_upload_http_500",
            // while a 200 reply carrying error code "x" throws "x" with status 200.
            throw WebPosApiException(code ?: "product_media_upload_http_$status", status)
        }
        // A missing data object is reported as 503 even when the HTTP status was 2xx.
        val data = payload.optJSONObject("data")
            ?: throw WebPosApiException("product_media_ack_missing", 503)
        // The server must acknowledge the same product and return the stored asset.
        if (data.optString("product_id") != productId || data.optJSONObject("asset") == null) {
            throw WebPosApiException("product_media_scope_or_asset_mismatch", 503)
        }
    } finally {
        connection.disconnect()
    }
}

private fun BufferedOutputStream.writeString(value: String) {
    write(value.toByteArray(Charsets.UTF_8))
}

private fun BufferedOutputStream.writeTextPart(
    boundary: String,
    name: String,
    value: String,
) {
    writeString("--$boundary\r\n")
    writeString("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
    writeString(value)
    writeString("\r\n")
}

private fun BufferedOutputStream.writeJpegPart(
    boundary: String,
    name: String,
    bytes: ByteArray,
) {
    writeString("--$boundary\r\n")
    // The filename is built from the field name, so "display" is sent as display.jpg.
    writeString("Content-Disposition: form-data; name=\"$name\"; filename=\"$name.jpg\"\r\n")
    writeString("Content-Type: image/jpeg\r\n\r\n")
    write(bytes)
    writeString("\r\n")
}
