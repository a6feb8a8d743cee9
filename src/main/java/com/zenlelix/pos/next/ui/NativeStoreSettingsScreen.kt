/*
 * Shows an editable form for a store's display name, phone, address and logo, loaded from and
 * saved back through the client for the given session. A keyed effect fetches the settings once
 * per client and session, and applyStore copies them into the form state. Saving sends the edited
 * fields and re-applies whatever the server returns. Picking a logo runs resizeStoreLogo off the
 * main thread, which turns the image into a base64 WEBP data URL, and decodeDataImage turns such
 * URLs back into a preview bitmap. The loading, saving and logoBusy flags gate the buttons, so a
 * save can't start mid-load or mid-resize.
 */
package com.zenlelix.pos.next.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebStoreSettings
import java.io.ByteArrayOutputStream
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Palette shared by the headings, the muted captions and the primary buttons below.
 */
private val storeInk = Color(0xFF172B4E)
private val storeMuted = Color(0xFF71849B)
private val storeBlue = Color(0xFF176DED)

@Composable
fun NativeStoreSettingsScreen(client: WebPosClient, session: WebPosSession, onBack: () -> Unit, onTab: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on session.id, so the settings and the field values below reset to their initial
    // values when a different session is passed in.
    var store by remember(session.id) { mutableStateOf<WebStoreSettings?>(null) }
    var displayName by remember(session.id) { mutableStateOf("") }
    var companyAddress by remember(session.id) { mutableStateOf("") }
    var contactPhone by remember(session.id) { mutableStateOf("") }
    var logoUrl by remember(session.id) { mutableStateOf("") }
    var logoPreview by remember { mutableStateOf<Bitmap?>(null) }
    var loading by remember(session.id) { mutableStateOf(true) }
    var saving by remember(session.id) { mutableStateOf(false) }
    var logoBusy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // Copies the server values into the editable fields. The preview is only built for data URLs,
    // so a logo stored as any other kind of URL leaves it null, and the logo box falls back to
    // text saying a logo exists.
    fun applyStore(settings: WebStoreSettings) {
        store = settings
        displayName = settings.displayName
        companyAddress = settings.companyAddress
        contactPhone = settings.contactPhone
        logoUrl = settings.logoUrl
        logoPreview = decodeDataImage(settings.logoUrl)
    }

    // A null uri means the picker was dismissed, and nothing changes. On success the new data URL
    // replaces logoUrl only locally and still needs a save, while any failure's message is shown
    // as the error. logoBusy stays true until the finally block, which keeps both the picker and
    // save buttons disabled.
    val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            logoBusy = true
            error = null
            scope.launch {
                try {
                    val dataUrl = resizeStoreLogo(context, uri)
                    logoUrl = dataUrl
                    logoPreview = decodeDataImage(dataUrl)
                } catch (e: Exception) {
                    error = e.message
                } finally {
                    logoBusy = false
                }
            }
        }
    }

    // Validates and sends the current field values, and returns without doing anything while a
    // save or a load is running.
    fun save() {
        if (saving || loading) return
        // A failed load leaves no stored settings and the same empty fields.
        if (store == null) return
        // Only a name that is blank after trimming is rejected; the untrimmed text is what gets
        // sent.
        if (displayName.trim().isEmpty()) {
            error = "กรุณาระบุชื่อร้านค้า / บริษัท"
            return
        }
        saving = true
        error = null
        scope.launch {
            try {
                // The server's reply is re-applied, so the fields show what was actually stored
                // rather than what was typed.
                applyStore(client.updateStoreSettings(session, displayName, logoUrl, companyAddress, contactPhone))
                notice = "บันทึกแล้ว · ZenleLix และใบเสร็จจะใช้ข้อมูลชุดเดียวกัน"
            } catch (e: Exception) {
                // API errors map to messages by status: 403 says only the owner may edit, 422 says
                // the store data or logo is invalid, and any other status shows the error code.
                // Non-API failures show the exception message, or a network-error fallback when it
                // has none.
                error = if (e is WebPosApiException) when (e.status) {
                    403 -> "การแก้ข้อมูลร้าน/บริษัทอนุญาตเฉพาะ Owner"
                    422 -> "ข้อมูลร้านหรือโลโก้ไม่ถูกต้อง กรุณาตรวจสอบอีกครั้ง"
                    else -> "บันทึกไม่สำเร็จ (${e.code})"
                } else "บันทึกไม่สำเร็จ: ${e.message ?: "network error"}"
            } finally {
                saving = false
            }
        }
    }

    // Runs again whenever the client or the session id changes, cancelling the earlier fetch.
    LaunchedEffect(client, session.id) {
        try {
            applyStore(client.storeSettings(session))
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // 401 and 403 both give a no-permission message. Other API statuses show the code, and
            // anything else is reported as a network problem.
            error = if (e is WebPosApiException) {
                if (e.status == 401 || e.status == 403) "บัญชีนี้ไม่มีสิทธิ์ดูข้อมูลร้าน/บริษัท"
                else "โหลดข้อมูลร้านไม่สำเร็จ (${e.code})"
            } else "โหลดข้อมูลร้านไม่สำเร็จ กรุณาตรวจสอบเครือข่าย"
        } finally {
            // Cleared in finally so the form appears even after a failed load. save() still
            // refuses in that case because store stays null.
            loading = false
        }
    }

    Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
        Box(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 156.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onBack) { Text("←") }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text("ตั้งชื่อร้านค้า / บริษัท", color = storeInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        Text("ข้อมูลเดียวกับ ZenleLix และใบเสร็จ", color = storeMuted, fontSize = 11.sp)
                    }
                }
                if (loading) {
                    Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = storeBlue)
                    }
                } else {
                    Surface(shape = RoundedCornerShape(18.dp), color = Color.White) {
                        Column(Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Read-only: the code is shown but never edited, and save() doesn't
                            // send it.
                            OutlinedTextField(value = store?.code.orEmpty(), onValueChange = {}, modifier = Modifier.fillMaxWidth(), enabled = false, label = { Text("รหัสร้าน / บริษัท") }, singleLine = true)
                            // Input is cut to 120 characters as it is typed; the phone and address
                            // fields below are capped at 40 and 500 the same way.
                            OutlinedTextField(value = displayName, onValueChange = { displayName = it.take(120) }, modifier = Modifier.fillMaxWidth(), enabled = !saving, label = { Text("ชื่อร้านค้า / บริษัท") }, singleLine = true)

                            OutlinedTextField(value = contactPhone, onValueChange = { contactPhone = it.take(40) }, modifier = Modifier.fillMaxWidth(), enabled = !saving, label = { Text("โทรศัพท์ติดต่อ") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                            OutlinedTextField(
                                value = companyAddress,
                                onValueChange = { companyAddress = it.take(500) },
                                modifier = Modifier.fillMaxWidth().heightIn(min = 92.dp),
                                enabled = !saving,
                                label = { Text("ที่อยู่ / ข้อมูลธุรกิจ") },
                                minLines = 3
                            )
                            Text("โลโก้ร้าน / บริษัท", color = storeInk, fontWeight = FontWeight.Bold)
                            Surface(Modifier.fillMaxWidth().height(122.dp), shape = RoundedCornerShape(14.dp), color = Color(0xFFF7FAFE)) {
                                Box(contentAlignment = Alignment.Center) {
                                    // Copied to a local val so the null check can smart-cast,
                                    // which the delegated state property can't do.
                                    val bitmap = logoPreview
                                    if (bitmap != null) {
                                        Image(bitmap.asImageBitmap(), contentDescription = "โลโก้ร้าน", modifier = Modifier.fillMaxSize().padding(12.dp), contentScale = ContentScale.Fit)
                                    } else {
                                        // Without a decodable preview, this text can only tell a
                                        // non-blank logo URL apart from no logo at all.
                                        Text(if (logoUrl.isNotBlank()) "มีโลโก้จาก ZenleLix แล้ว" else "ยังไม่ได้ตั้งโลโก้", color = storeMuted, fontSize = 12.sp)
                                    }
                                }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // Disabled during a resize so that a second pick can't overlap the
                                // first.
                                Button(onClick = { logoPicker.launch("image/*") }, modifier = Modifier.weight(1f), enabled = !saving && !logoBusy, colors = ButtonDefaults.buttonColors(containerColor = storeBlue)) {
                                    Text(if (logoBusy) "กำลังย่อรูป..." else "เลือกรูปโลโก้")
                                }
                                // Clears the logo only in local state; the server keeps the old
                                // logo until save() sends the empty URL.
                                OutlinedButton(onClick = { logoUrl = ""; logoPreview = null; notice = "ตั้งให้ไม่ใช้โลโก้แล้ว กดบันทึกเพื่อยืนยัน" }, modifier = Modifier.weight(1f), enabled = !saving && logoUrl.isNotBlank()) { Text("ลบโลโก้") }
                            }
                            Text("โลโก้จะถูกย่อไม่เกิน 360×180 px แล้วบันทึกชุดเดียวกับ ZenleLix ใบเสร็จ HTML/ระบบพิมพ์จะใช้โลโก้นี้อัตโนมัติเมื่อมีการตั้งค่า", color = storeMuted, fontSize = 11.sp)
                            // Also disabled while logoBusy, so a save can't send the old logoUrl
                            // before the resize finishes.
                            Button(onClick = { save() }, modifier = Modifier.fillMaxWidth().height(50.dp), enabled = !saving && !logoBusy, colors = ButtonDefaults.buttonColors(containerColor = storeBlue)) {
                                if (saving) CircularProgressIndicator(Modifier.size(19.dp), color = Color.White, strokeWidth = 2.dp)
                                else Text("บันทึกข้อมูลร้าน / บริษัท", fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    if (notice.isNotBlank()) Text(notice, color = Color(0xFF178A50), fontSize = 12.sp)
                    if (error != null) Text(error!!, color = Color(0xFFB33A49), fontSize = 12.sp)
                }
            }
            HomeBottomMenu(Modifier.align(Alignment.BottomCenter), "settings", onTab)
        }
    }
}

/**
 * Returns a bitmap only for strings that start with data:image/ and contain a comma, and it
 * base64-decodes everything after that comma. Bad base64 throws inside runCatching and yields
 * null, and undecodable bytes make BitmapFactory return null. Either way the caller just gets no
 * preview.
 */
private fun decodeDataImage(value: String): Bitmap? {
    if (!value.startsWith("data:image/")) return null
    val comma = value.indexOf(',')
    if (comma <= 0) return null
    return runCatching {
        val bytes = Base64.decode(value.substring(comma + 1), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
}

/**
 * Runs on the IO dispatcher. Any exception it throws reaches the picker callback, which shows its
 * message as the error.
 */
private suspend fun resizeStoreLogo(context: android.content.Context, uri: Uri): String = withContext(Dispatchers.IO) {
    // Fit within 360x180, then lower the WEBP quality until the encoded image is small enough.
    val maxWidth = 360f
    val maxHeight = 180f
    val quality = listOf(82, 72, 62, 52, 42)
    // Both a null stream and a stream that BitmapFactory can't decode end in the exception below.
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw IllegalArgumentException("ไม่สามารถอ่านรูปโลโก้ได้")
    var scaled = bitmap
    try {
        // The scale is the smallest of the width ratio, the height ratio and 1, so the image keeps
        // its aspect and never grows. For 1200×400 the ratios are 0.3, 0.45 and 1, which gives
        // 360×120. A 100×50 image keeps its size.
        val ratio = minOf(maxWidth / bitmap.width.coerceAtLeast(1), maxHeight / bitmap.height.coerceAtLeast(1), 1f)
        // coerceAtLeast(1) keeps a very thin image from rounding down to zero width or height,
        // which createScaledBitmap would reject.
        val width = (bitmap.width * ratio).toInt().coerceAtLeast(1)
        val height = (bitmap.height * ratio).toInt().coerceAtLeast(1)
        scaled = if (width == bitmap.width && height == bitmap.height) bitmap else Bitmap.createScaledBitmap(bitmap, width, height, true)
        var bytes = ByteArray(0)
        // Tries each quality from 82 down to 42 and stops at the first encoding of 155,000 bytes
        // or less. If none fits, the result at 42 is kept.
        for (level in quality) {
            val output = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.WEBP, level, output)
            bytes = output.toByteArray()
            if (bytes.size <= 155_000) break
        }
        // A last attempt between 155,000 and 160,000 bytes still passes this check and is
        // accepted.
        if (bytes.size > 160_000) throw IllegalArgumentException("รูปโลโก้ยังมีขนาดใหญ่เกินไป กรุณาเลือกรูปที่เล็กลง")
        "data:image/webp;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    } finally {
        // The scaled copy is recycled only when it is a separate bitmap. The decoded original is
        // always recycled, whether the encoding succeeds or fails.
        if (scaled !== bitmap) scaled.recycle()
        bitmap.recycle()
    }
}
