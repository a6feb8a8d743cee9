/*
 * Posts the phone digits and amount to the client's QR proxy endpoint on the IO dispatcher and
 * returns the image bytes. Stored cookies go with the request. Only a 2xx image response of 1 to
 * 900,000 bytes is accepted, and other responses become WebPosApiException with a code and status.
 */
package com.zenlelix.pos.next.core.webpos

import com.zenlelix.pos.next.core.pos.Satang
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun WebPosClient.promptPayQrImage(phone: String, amount: Satang): ByteArray = withContext(Dispatchers.IO) {
    val digits = phone.filter { it.isDigit() }
    // Non-digits are dropped first, so a formatted number is judged only by its digit count;
    // failure throws before any connection opens.
    require(digits.length in 9..15 && amount > Satang.ZERO)
    val url = URL("$base/api/pos/promptpay-qr-proxy")
    val connection = (url.openConnection() as HttpURLConnection).apply {
        // A redirect is not followed, so a 3xx status lands in the error branch below.
        instanceFollowRedirects = false
        connectTimeout = 8_000
        readTimeout = 12_000
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Accept", "image/png,image/webp,image/jpeg")
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
    }
    try {
        cookieManager.get(url.toURI(), emptyMap()).forEach { (name, values) ->
            if (name.equals("Cookie", ignoreCase = true)) connection.setRequestProperty("Cookie", values.joinToString("; "))
        }
        connection.outputStream.use {
            it.write(org.json.JSONObject().put("path", "/$digits/${amount.bahtText()}").toString().toByteArray())
        }
        val status = connection.responseCode
        val kind = connection.contentType.orEmpty().lowercase()
        if (status !in 200..299) {
            val code = runCatching {
                // Reads error.code from a JSON error body; a missing stream or unparseable body
                // yields blank, which falls back to the generic code.
                org.json.JSONObject(connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty())
                    .optJSONObject("error")?.optString("code").orEmpty()
            }.getOrDefault("")
            throw WebPosApiException(code.ifBlank { "promptpay_qr_unavailable" }, status)
        }
        if (!kind.startsWith("image/")) throw WebPosApiException("promptpay_qr_upstream_not_image", status)
        connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8_192)
            // Stops reading once the image grows past the size limit.
            while (output.size() <= 900_000) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
            }
            output.toByteArray().also {
                if (it.isEmpty() || it.size > 900_000) throw WebPosApiException("promptpay_qr_invalid_image", 502)
            }
        }
    } finally {
        connection.disconnect()
    }
}
