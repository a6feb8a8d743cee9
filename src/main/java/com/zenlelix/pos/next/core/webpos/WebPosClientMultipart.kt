/*
 * Sends multipart POST requests to the POS API and decodes their JSON replies. callMultipart
 * checks the path and the optional slip image, then writes the text fields and the slip as
 * form-data parts over a chunked connection on the IO dispatcher, sending along matching cookies
 * from cookieManager. readEnvelope stores any Set-Cookie headers and unwraps the reply. Failures
 * are caught so the connection is disconnected and slow calls are logged before the error is
 * rethrown.
 */
package com.zenlelix.pos.next.core.webpos

import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun WebPosClient.callMultipart(
    path: String,
    slip: WebSubscriptionSlip?,
    connectTimeoutMs: Int,
    readTimeoutMs: Int,
    fields: Map<String, String>
): JSONObject = withContext(Dispatchers.IO) {
    require(path.startsWith("/") && !path.startsWith("//"))
    slip?.let {
        // A slip must hold 1 byte to 4 MiB (4,194,304 bytes) in one of three image types;
        // otherwise IllegalArgumentException is thrown before any connection opens.
        require(it.bytes.isNotEmpty() && it.bytes.size <= 4 * 1024 * 1024)
        require(it.mimeType in setOf("image/jpeg", "image/png", "image/webp"))
    }
    val url = URL("$base$path")
    val connection = url.openConnection() as HttpURLConnection
    // The random hex suffix makes it unlikely that the boundary appears inside field values or
    // image bytes.
    val boundary = "ZenleLixNative" + UUID.randomUUID().toString().replace("-", "")
    val startedAt = SystemClock.elapsedRealtime()
    // Stays -1 if the call fails before a status is read, and the slow-call log then shows that
    // value.
    var responseCode = -1
    val result = runCatching {
        connection.instanceFollowRedirects = false
        // Clamps out-of-range timeouts, e.g. 500 becomes 1,000 and a 45,000 connect timeout
        // becomes 30,000.
        connection.connectTimeout = connectTimeoutMs.coerceIn(1_000, 30_000)
        connection.readTimeout = readTimeoutMs.coerceIn(1_000, 60_000)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setChunkedStreamingMode(8 * 1024)
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "ZenleLix-Native-Android/2")
        connection.setRequestProperty("X-ZenleLix-Client", "native-android")
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // Only Cookie entries are copied, with their values joined by "; ".
        cookieManager.get(url.toURI(), emptyMap()).forEach { (name, values) ->
            if (name.equals("Cookie", true)) connection.setRequestProperty("Cookie", values.joinToString("; "))
        }
        connection.outputStream.buffered().use { output ->
            fun text(value: String) = output.write(value.toByteArray(Charsets.UTF_8))
            fields.forEach { (name, value) ->
                require(name.matches(Regex("[A-Za-z0-9_]{1,64}")))
                text("--$boundary\r\n")
                text("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                text(value)
                text("\r\n")
            }
            slip?.let {
                // Unsafe characters become underscores, e.g. "my slip(1).jpg" becomes
                // "my_slip_1_.jpg", and the result is cut to 120 characters.
                val fileName = it.fileName.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)
                text("--$boundary\r\n")
                text("Content-Disposition: form-data; name=\"slip\"; filename=\"$fileName\"\r\n")
                text("Content-Type: ${it.mimeType}\r\n\r\n")
                output.write(it.bytes)
                text("\r\n")
            }
            text("--$boundary--\r\n")
            output.flush()
        }
        // Reading the status completes the request and waits for the reply.
        responseCode = connection.responseCode
        readEnvelope(connection, url, responseCode)
    }
    val duration = SystemClock.elapsedRealtime() - startedAt
    if (duration >= 2_500) Log.w("ZenleLixHttp", "Slow POS API POST ${path.substringBefore("?")} ${duration}ms status=$responseCode")
    connection.disconnect()
    // Rethrows any captured failure only after disconnecting.
    result.getOrThrow()
}

/** Saves the reply's cookies and unwraps its {data, error:{code}} envelope. */
internal fun WebPosClient.readEnvelope(connection: HttpURLConnection, url: URL, responseCode: Int): JSONObject {
    val cookies = connection.headerFields
        .filterKeys { key -> key?.equals("Set-Cookie", ignoreCase = true) == true }
    if (cookies.isNotEmpty()) {
        cookieManager.put(url.toURI(), cookies)
        runCatching { secureSessionStore?.save(cookies.values.flatten()) }
    }
    // errorStream may be null, which yields empty text and then non_json_response.
    val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
    val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    val payload = runCatching { JSONObject(raw) }.getOrElse { throw WebPosApiException("non_json_response", responseCode) }
    // A 2xx reply with a non-null error also fails, and the code falls back to "http_" plus the
    // status, e.g. http_500.
    if (responseCode !in 200..299 || !payload.isNull("error")) {
        val code = payload.optJSONObject("error")?.optString("code")?.takeIf { it.isNotBlank() }
        throw WebPosApiException(code ?: "http_$responseCode", responseCode)
    }
    return payload.optJSONObject("data") ?: throw WebPosApiException("missing_data", responseCode)
}
