/*
 * Shows a payment screen that turns the store's first active transfer account into a QR bitmap for
 * the amount due, then lets staff print a payment notice, confirm that the money arrived, or go
 * back. A LaunchedEffect keyed on the client, session id and amount clears the remembered state
 * and rebuilds it on each run. It either downloads or decodes a configured QR image through
 * fetchConfiguredQr, or asks the client for a PromptPay PNG. The bitmap is also re-encoded as a
 * PNG data URI for the print callback. Any failure becomes a Thai message through
 * transferQrFailureMessage, and the caller's saving, printNoticeBusy and error inputs gate the
 * buttons and show its own messages.
 */
package com.zenlelix.pos.next.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.webpos.WebPaymentAccount
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.promptPayQrImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The caller owns the saving and printing flags and the error text, and this screen owns only the
 * QR loading state; onPrintPaymentNotice receives the PNG data URI together with the account it
 * was built from.
 */
@Composable
fun TransferQrCheckoutScreen(
    client: WebPosClient,
    session: WebPosSession,
    due: Satang,
    saving: Boolean,
    error: String?,
    printNoticeBusy: Boolean = false,
    onPrintPaymentNotice: ((String, WebPaymentAccount) -> Unit)? = null,
    onCancel: () -> Unit,
    onConfirmReceived: () -> Unit,
) {
    // The account is keyed only on the session, while the QR fields also reset when the amount due
    // changes, so a new amount never shows a QR made for the old one.
    var account by remember(session.id) { mutableStateOf<WebPaymentAccount?>(null) }
    var qrImage by remember(session.id, due) { mutableStateOf<Bitmap?>(null) }
    var qrDataUri by remember(session.id, due) { mutableStateOf<String?>(null) }
    var qrError by remember(session.id, due) { mutableStateOf<String?>(null) }
    // Loading starts true so the first frame shows the spinner and keeps both action buttons
    // disabled before the effect has run.
    var loading by remember(session.id, due) { mutableStateOf(true) }

    // A change to any key cancels the running load and starts a new one, and every field is
    // cleared first so a stale image or error is not shown during the reload.
    LaunchedEffect(client, session.id, due) {
        loading = true
        account = null
        qrImage = null
        qrDataUri = null
        qrError = null
        try {
            // Only the first active account is used; an empty list reaches error(), which throws
            // IllegalStateException, and transferQrFailureMessage turns that into the
            // check-your-account message.
            val active = client.activePaymentAccounts(session).firstOrNull()
                ?: error("ร้านนี้ยังไม่ได้ตั้งค่าบัญชีรับโอนที่ใช้งานอยู่ใน POS")
            account = active
            // A configured image wins only when the account is in "qr_image" mode and has a URL;
            // otherwise a usable PromptPay number is tried first and the configured URL is the
            // fallback.
            val image = if (active.qrMode == "qr_image" && active.qrImageUrl.isNotBlank()) {
                withContext(Dispatchers.IO) { fetchConfiguredQr(active.qrImageUrl) }
            } else {
                // Only digits are counted for the length check, but the raw stored value is what
                // gets sent to the client; for example, a number written with dashes that has ten
                // digits passes the 9..15 range.
                val phone = active.promptPayPhone.filter(Char::isDigit)
                when {
                    phone.length in 9..15 -> {
                        val pngBytes = client.promptPayQrImage(active.promptPayPhone, due)
                        withContext(Dispatchers.Default) {
                            // decodeByteArray returns null when the bytes are not a decodable
                            // image, and the elvis below turns that into an error.
                            BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.size)
                        }
                    }
                    active.qrImageUrl.isNotBlank() ->
                        withContext(Dispatchers.IO) { fetchConfiguredQr(active.qrImageUrl) }
                    else ->
                        error("บัญชีนี้ยังไม่มี PromptPay หรือรูป QR ที่ใช้ได้")
                }
            } ?: error("บัญชีนี้ยังไม่มี PromptPay หรือรูป QR ที่ใช้ได้")
            qrImage = image
            // If the PNG re-encode fails its size check, qrImage is already set, so confirm stays
            // enabled while printing stays disabled and qrError explains why.
            qrDataUri = bitmapToPngDataUri(image)
        } catch (e: CancellationException) {
            // Cancellation caused by a key change or by leaving the screen is rethrown so it ends
            // the coroutine instead of showing up as a QR error.
            throw e
        } catch (e: Exception) {
            qrError = transferQrFailureMessage(e)
        } finally {
            // This runs after success, failure and cancellation alike, so the spinner never stays
            // up after a load ends.
            loading = false
        }
    }

    // System back acts like the cancel button and is blocked while a save is in progress.
    BackHandler(enabled = !saving, onBack = onCancel)

    Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 17.dp),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "สแกน QR เพื่อชำระเงิน",
                        color = Color(0xFF152544),
                        fontSize = 21.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Text(
                        "ให้ลูกค้าสแกนด้วยแอปธนาคาร",
                        color = Color(0xFF71819B),
                        fontSize = 12.sp,
                    )
                }
                Surface(
                    shape = RoundedCornerShape(50),
                    color = Color(0xFFE7F0FF),
                ) {
                    Text(
                        "QR Pay",
                        Modifier.padding(horizontal = 13.dp, vertical = 8.dp),
                        color = Color(0xFF176DED),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // The weighted, scrollable middle keeps the notice, buttons and back link pinned at
            // the bottom whatever the screen height.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(15.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(21.dp),
                    color = Color.White,
                    shadowElevation = 2.dp,
                ) {
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("ยอดที่ต้องชำระ", color = Color(0xFF71819B), fontSize = 13.sp)
                        Text(
                            "฿${due.bahtText()}",
                            color = Color(0xFF176DED),
                            fontSize = 32.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                }

                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(24.dp),
                    color = Color.White,
                    shadowElevation = 3.dp,
                ) {
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 22.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Surface(shape = RoundedCornerShape(50), color = Color(0xFFEAF3FF)) {
                            Text(
                                "พร้อมสแกนชำระเงิน",
                                Modifier.padding(horizontal = 16.dp, vertical = 7.dp),
                                color = Color(0xFF176DED),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Box(
                            Modifier
                                .size(264.dp)
                                .background(Color(0xFFF8FBFF), RoundedCornerShape(20.dp))
                                .padding(13.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The spinner takes priority over everything else; once loading ends,
                            // a missing image means the load failed and the reason appears under
                            // the card.
                            when {
                                loading -> CircularProgressIndicator(color = Color(0xFF176DED))
                                qrImage != null -> Image(
                                    bitmap = qrImage!!.asImageBitmap(),
                                    contentDescription = "QR สำหรับโอนเงินเข้าร้าน",
                                    Modifier.fillMaxSize()
                                        .background(Color.White, RoundedCornerShape(12.dp))
                                        .padding(5.dp),
                                    contentScale = ContentScale.Fit,
                                )
                                else -> Text("ไม่สามารถแสดง QR ได้", color = Color(0xFFB42336), fontSize = 13.sp)
                            }
                        }
                        Text(
                            "สแกน QR เพื่อชำระเงิน",
                            color = Color(0xFF71819B),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                // qrError is this screen's own loading failure, and error comes from the caller,
                // usually a failed save, so both can be visible at once.
                qrError?.let {
                    Text(it, color = Color(0xFFB42336), fontSize = 12.sp)
                }
                error?.let {
                    Text(it, color = Color(0xFFB42336), fontSize = 12.sp)
                }
            }

            Text(
                "กรุณาตรวจยอดเข้าบัญชีร้านครบแล้วก่อนกดยืนยัน",
                Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp),
                color = Color(0xFF71819B),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The print button exists only when the caller supplies a callback.
                if (onPrintPaymentNotice != null) {
                    OutlinedButton(
                        onClick = {
                            val qrDataUri = qrDataUri
                            val paymentAccount = account
                            if (qrDataUri != null && paymentAccount != null) {
                                // The state values were copied into locals above because delegated
                                // state properties cannot be smart-cast; the null check guards a
                                // click that races a reload.
                                onPrintPaymentNotice(qrDataUri, paymentAccount)
                            }
                        },
                        Modifier.weight(1f).height(54.dp),
                        enabled = !saving && !printNoticeBusy && !loading &&
                            qrDataUri != null && account != null,
                        shape = RoundedCornerShape(16.dp),
                    ) {
                        Text(
                            when {
                                printNoticeBusy -> "กำลังพิมพ์..."
                                else -> "พิมพ์ใบแจ้งชำระเงิน"
                            },
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                Button(
                    onClick = onConfirmReceived,
                    Modifier.weight(1f).height(54.dp),
                    enabled = !saving && !printNoticeBusy && !loading && qrImage != null,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF176DED)),
                ) {
                    Text(
                        when {
                            saving -> "กำลังบันทึก..."
                            else -> "ยืนยันรับเงินโอน"
                        },
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            TextButton(
                onClick = onCancel,
                Modifier.fillMaxWidth().padding(bottom = 7.dp),
                enabled = !saving,
            ) {
                Text("กลับตะกร้า", color = Color(0xFF71819B), fontSize = 13.sp)
            }
        }
    }
}

/**
 * This performs blocking network I/O, so callers run it on Dispatchers.IO. require failures throw
 * IllegalArgumentException, which transferQrFailureMessage maps to its generic message, and the
 * result is null when the bytes do not decode.
 */
internal fun fetchConfiguredQr(rawUrl: String): Bitmap? {
    if (rawUrl.startsWith("data:image/")) {
        // The ^ anchor makes containsMatchIn a prefix check, so only base64 PNG, JPEG or WebP data
        // URIs up to 1,250,000 characters are accepted.
        require(
            rawUrl.length <= 1_250_000 &&
                Regex("^data:image/(png|jpeg|jpg|webp);base64,", RegexOption.IGNORE_CASE)
                    .containsMatchIn(rawUrl),
        )
        // Everything after the first comma is decoded, and malformed base64 makes Base64.decode
        // throw IllegalArgumentException.
        val bytes = Base64.decode(rawUrl.substringAfter(','), Base64.DEFAULT)
        require(bytes.isNotEmpty() && bytes.size <= 900_000)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
    // A malformed string throws MalformedURLException, which is an IOException and is reported as
    // a connection failure.
    val imageUrl = URL(rawUrl)
    // Only HTTPS URLs without embedded user credentials are fetched.
    require(imageUrl.protocol == "https" && imageUrl.userInfo == null)
    val connection = (imageUrl.openConnection() as HttpURLConnection).apply {
        // Redirects are not followed, so a 3xx response fails the HTTP 200 check below.
        instanceFollowRedirects = false
        connectTimeout = 8_000
        readTimeout = 12_000
        setRequestProperty("Accept", "image/png,image/webp,image/jpeg")
    }
    val bytes = try {
        // Reading responseCode sends the request; contentType can be null, so orEmpty makes a
        // missing header fail the image check.
        require(
            connection.responseCode == HttpURLConnection.HTTP_OK &&
                connection.contentType.orEmpty().startsWith("image/"),
        )
        connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8_192)
            // The size is checked before each read, so at most one extra 8,192-byte buffer goes
            // past the limit; after 110 full reads the output holds 901,120 bytes, the loop stops,
            // and the check below rejects the result.
            while (output.size() <= 900_000) {
                val count = input.read(buffer)
                if (count < 0) break
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        }
    } finally {
        // The connection is released whether reading succeeded or a require failed.
        connection.disconnect()
    }
    // This rejects an empty body as well as a body cut off above the 900,000-byte cap.
    require(bytes.isNotEmpty() && bytes.size <= 900_000)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}

/**
 * Encodes the bitmap as a single-line base64 PNG data URI; NO_WRAP keeps line breaks out of the
 * URI. The quality argument has no effect on PNG output.
 */
private fun bitmapToPngDataUri(bitmap: Bitmap): String {
    val output = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
    val bytes = output.toByteArray()
    // The 500,000-byte cap applies to the re-encoded PNG, not to the source image, so a source
    // that fit under 900,000 bytes can still fail here.
    require(bytes.isNotEmpty() && bytes.size <= 500_000) { "payment_notice_qr_too_large" }
    return "data:image/png;base64," +
        Base64.encodeToString(bytes, Base64.NO_WRAP)
}

/**
 * Maps a failure to a user message with a fixed prefix. Known API codes get specific advice, and
 * unknown codes show the first 48 characters of the code plus the HTTP status. Exceptions that
 * fall into none of the cases, such as IllegalArgumentException from require, get the generic
 * retry message.
 */
fun transferQrFailureMessage(failure: Exception): String {
    val detail = when (failure) {
        is WebPosApiException -> when (failure.code) {
            "promptpay_qr_upstream_failed",
            "promptpay_qr_unavailable" ->
                "ระบบสร้างภาพ QR ขัดข้อง กรุณาลองอีกครั้งหรือตรวจสอบฝั่ง ZenleLix"
            "promptpay_qr_path_invalid" ->
                "กรุณาตรวจสอบหมายเลขพร้อมเพย์ในตั้งค่า > ช่องทางรับชำระ"
            "promptpay_qr_account_invalid" ->
                "กรุณาตรวจสอบหมายเลขพร้อมเพย์ในตั้งค่า > ช่องทางรับชำระ"
            "subscription_access_locked" ->
                "แพ็กเกจถูกระงับ กรุณาติดต่อเจ้าของร้านเพื่อต่ออายุ"
            "session_expired" ->
                "เซสชันหมดอายุ กรุณาเข้าสู่ระบบอีกครั้ง"
            "session_not_active" ->
                "เซสชันหมดอายุ กรุณาเข้าสู่ระบบอีกครั้ง"
            "invalid_handoff_token" ->
                "เซสชันหมดอายุ กรุณาเข้าสู่ระบบอีกครั้ง"
            "permission_denied", "forbidden" ->
                "บัญชีพนักงานไม่มีสิทธิ์เปิด QR กรุณาตรวจสอบสิทธิ์ใน ZenleLix"
            "missing_pos_session" ->
                "เซสชันหมดอายุ กรุณาเข้าสู่ระบบอีกครั้ง"
            "payment_provider_currency_unsupported" ->
                "PromptPay ใช้ได้เฉพาะร้านที่รับชำระสกุลเงินบาท (THB)"
            "promptpay_qr_render_failed",
            "promptpay_qr_upstream_not_image",
            "promptpay_qr_invalid_image" ->
                "ระบบสร้างภาพ QR ขัดข้อง กรุณาลองอีกครั้งหรือตรวจสอบฝั่ง ZenleLix"
            else ->
                "รหัสข้อผิดพลาด ${failure.code.take(48)} (HTTP ${failure.status})"
        }
        is IOException -> "เชื่อมต่อเซิร์ฟเวอร์ไม่ได้ กรุณาตรวจสอบอินเทอร์เน็ตแล้วลองใหม่"
        is IllegalStateException -> "กรุณาตรวจสอบบัญชีรับโอนและ PromptPay ที่ตั้งค่าไว้"
        else -> "ไม่สามารถสร้าง QR ได้ กรุณาลองใหม่และตรวจสอบการตั้งค่ารับชำระ"
    }
    // Every branch shares this prefix, so the UI always reads as a failure to show the QR followed
    // by the reason.
    return "ไม่สามารถแสดง QR ได้: $detail"
}
