package com.zenlelix.pos.next.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.zenlelix.pos.next.core.webpos.WebPaymentSettingsAccount
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Validates the payment account form, shows the first problem found and otherwise
// hands the cleaned account to onSave.
private fun savePaymentAccount(
    account: WebPaymentSettingsAccount?,
    providerName: MutableState<String>,
    bankName: MutableState<String>,
    accountName: MutableState<String>,
    branchName: MutableState<String>,
    promptPayId: MutableState<String>,
    qrImageData: MutableState<String>,
    paymentMethod: MutableState<String>,
    isActive: MutableState<Boolean>,
    isDefault: MutableState<Boolean>,
    errorText: MutableState<String?>,
    onSave: (WebPaymentSettingsAccount) -> Unit,
) {
    // Only digits are kept, so "081-234-5678" becomes "0812345678" (10 digits, within 9..15). That
    // cleaned value is what gets saved.
    val cleanPromptPayId = promptPayId.value.filter { it.isDigit() }
    when {
        // The checks run in order, and only the first failure is shown.
        bankName.value.trim().isBlank() -> errorText.value = "กรุณาระบุธนาคาร"
        accountName.value.trim().isBlank() -> errorText.value = "กรุณาระบุชื่อบัญชี"
        paymentMethod.value == "promptpay_link" &&
            cleanPromptPayId.length !in 9..15 ->
            errorText.value = "กรุณาระบุเบอร์ PromptPay ให้ถูกต้อง"
        paymentMethod.value == "qr_image" &&
            qrImageData.value.isBlank() ->
            errorText.value = "กรุณาเลือกรูป QR"
        else -> {
            errorText.value = null
            onSave(
                WebPaymentSettingsAccount(
                    account?.id.orEmpty(),
                    providerName.value,
                    bankName.value.trim(),
                    accountName.value.trim(),
                    branchName.value.trim(),
                    cleanPromptPayId,
                    qrImageData.value,
                    paymentMethod.value,
                    isActive.value,
                    isDefault.value,
                ),
            )
        }
    }
}

// Maps a failed save to a message for the user; HTTP 403 means only an Owner may edit.
internal fun paymentSettingsError(failure: Exception): String =
    when {
        // Status 403 is checked first, so the Owner message wins over any error code.
        failure is WebPosApiException && failure.status == 403 ->
            "การแก้การตั้งค่าชำระเงินอนุญาตเฉพาะ Owner"
        failure is WebPosApiException &&
            failure.code == "payment_account_active_duplicate" ->
            "มีบัญชี Active ในขอบเขตนี้อยู่แล้ว กรุณารีเฟรชและตรวจสอบอีกครั้ง"
        failure is WebPosApiException && failure.status == 422 ->
            "ข้อมูลบัญชีหรือ QR ไม่ถูกต้อง กรุณาตรวจสอบอีกครั้ง"
        failure is WebPosApiException ->
            "บันทึกการตั้งค่าชำระเงินไม่สำเร็จ (${failure.code})"
        else -> "บันทึกการตั้งค่าชำระเงินไม่สำเร็จ: ${failure.message ?: "network error"}"
    }

// Decodes a base64 data:image/... URI into a bitmap, or returns null if it can't.
internal fun decodePaymentQrData(value: String): Bitmap? {
    if (!value.startsWith("data:image/")) return null
    val marker = value.indexOf(',')
    // This rejects a URI that has no comma or starts with one.
    if (marker <= 0) return null
    // Invalid base64 becomes null here instead of an exception.
    return runCatching {
        val bytes = Base64.decode(value.substring(marker + 1), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
}

// Scales a picked QR image down to at most 520 px per side and encodes it as a WebP data URI,
// lowering the quality step by step until it fits.
internal suspend fun resizePaymentQr(context: Context, uri: Uri): String =
    withContext(Dispatchers.IO) {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("ไม่สามารถอ่านรูป QR ได้")
        val original = input.use(BitmapFactory::decodeStream)
            ?: throw IllegalArgumentException("ไม่สามารถอ่านรูป QR ได้")
        var candidate = original
        try {
            // Capping the scale at 1 means small images are never enlarged. For example, 1040x780
            // gives scale 0.5, so the result is 520x390.
            val scale = minOf(
                520f / candidate.width.coerceAtLeast(1),
                520f / candidate.height.coerceAtLeast(1),
                1f,
            )
            // coerceAtLeast(1) stops a very thin image from scaling to 0 px.
            val width = (candidate.width * scale).toInt().coerceAtLeast(1)
            val height = (candidate.height * scale).toInt().coerceAtLeast(1)
            // When the size is unchanged, candidate stays the same object as original.
            candidate = if (width != candidate.width || height != candidate.height) {
                Bitmap.createScaledBitmap(candidate, width, height, true)
            } else {
                candidate
            }
            // The loop tries qualities 90, 82, 74, 66, 58 and 50. It stops at the first result of
            // 220,000 bytes or less, or after the attempt at 50.
            var quality = 90
            var bytes: ByteArray
            do {
                val output = ByteArrayOutputStream()
                @Suppress("DEPRECATION")
                candidate.compress(Bitmap.CompressFormat.WEBP, quality, output)
                bytes = output.toByteArray()
                quality -= 8
            } while (bytes.size > 220_000 && quality >= 50)
            // Anything up to 240,000 bytes is accepted even though the loop aims for 220,000. A
            // larger result throws IllegalArgumentException.
            require(bytes.size <= 240_000) { "รูป QR มีขนาดใหญ่เกินไป กรุณาเลือกรูปที่เล็กลง" }
            "data:image/webp;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        } finally {
            // The scaled copy is recycled only when it is a separate bitmap. The original is
            // recycled even if compression fails.
            if (candidate !== original) candidate.recycle()
            original.recycle()
        }
    }
