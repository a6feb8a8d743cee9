/*
 * Lets the user attach one product photo, either by taking a new picture with the camera app or by
 * picking an existing image, and reports the choice upward through onSelected. The caller owns the
 * selected uri, and this composable only holds the pending camera target and an error message. A
 * camera capture first creates an empty file in the app cache, exposes it through FileProvider,
 * stores that uri and then launches the camera. The result callback forwards the stored uri when
 * the camera reports success. A small decoded thumbnail previews whatever uri the caller passes
 * back in.
 */
package com.zenlelix.pos.next.ui

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

@Composable
fun NativeCatalogPhotoPicker(
    uri: Uri?,
    enabled: Boolean,
    onSelected: (Uri?) -> Unit,
) {
    val context = LocalContext.current
    val primary = Color(0xFF176DED)
    // Kept as a String so rememberSaveable can store it across activity recreation while the
    // camera app is in front; the capture callback has nothing else to tell it where the photo was
    // written.
    var pendingCaptureUri by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so an error message is lost when the activity is recreated.
    var pickerError by remember { mutableStateOf<String?>(null) }
    // A null result means the user backed out of the picker, so nothing changes: the current
    // selection and any error message stay as they were.
    val onGallerySelected: (Uri?) -> Unit = remember(onSelected) {
        { selectedUri: Uri? ->
            selectedUri?.let {
                pickerError = null
                onSelected(it)
            }
        }
    }
    val pickImage = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = onGallerySelected,
    )
    // Keyed on pendingCaptureUri so the callback reads the uri set by the latest camera click. On
    // success with no stored uri only the error is cleared; on failure the stored uri is left in
    // place and the error is set.
    val onCameraCaptured: (Boolean) -> Unit = remember(onSelected, pendingCaptureUri) {
        { captured: Boolean ->
            if (captured) {
                pendingCaptureUri?.let { onSelected(Uri.parse(it)) }
                pickerError = null
            } else {
                pickerError = "ไม่ได้บันทึกรูปถ่าย"
            }
        }
    }
    val captureImage = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
        onResult = onCameraCaptured,
    )
    // Downsampled preview of the selected image; null when it cannot be read.
    val thumbnail = remember(uri) {
        uri?.let {
            runCatching {
                // Each side is decoded at one sixteenth, so a 4000 by 3000 photo becomes about 250
                // by 187 pixels, which is enough for the 132dp preview without loading the full
                // bitmap.
                val options = BitmapFactory.Options().apply { inSampleSize = 16 }
                // A null stream, a failed decode or any exception from the resolver gives a null
                // thumbnail; use closes the stream after decoding.
                context.contentResolver.openInputStream(it)?.use { input ->
                    BitmapFactory.decodeStream(input, null, options)
                }
            }.getOrNull()
        }
    }

    Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("รูปสินค้า • ใช้ภาพเดียวกันกับ ShopDesk Web และ POS มือถือ")
            // A decodable uri shows the preview, one that cannot be decoded falls back to a text
            // notice, and no uri shows neither.
            if (thumbnail != null) {
                Image(
                    bitmap = thumbnail.asImageBitmap(),
                    contentDescription = "ตัวอย่างรูปสินค้าที่เลือก",
                    modifier = Modifier.fillMaxWidth().height(132.dp),
                    contentScale = ContentScale.Fit,
                )
            } else if (uri != null) {
                Text("เลือกรูปสินค้าแล้ว พร้อมบันทึก")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val onCameraClick = remember(context, pendingCaptureUri, captureImage) {
                    {
                        try {
                            // check throws when the directory is missing and cannot be made; the
                            // catch below turns that, and every other failure in this block, into
                            // an error message.
                            val directory = File(context.cacheDir, "native-product-capture").apply {
                                check(exists() || mkdirs())
                            }
                            // A random name gives each capture its own empty file; createNewFile
                            // returns false if the name is already taken, and check turns that
                            // into an exception.
                            val file = File(directory, "${UUID.randomUUID()}.jpg").apply {
                                check(createNewFile())
                            }
                            // The authority must match a FileProvider declared for this package
                            // with a path covering the cache directory, otherwise getUriForFile
                            // throws.
                            val uri = FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.nativefileprovider",
                                file,
                            )
                            // Stored before launching, because the camera result arrives in
                            // onCameraCaptured, which reads it back.
                            pendingCaptureUri = uri.toString()
                            // Launch throws when no app can handle the capture request, which
                            // lands in the catch.
                            captureImage.launch(uri)
                        } catch (e: Exception) {
                            pickerError = "เปิดกล้องไม่ได้ กรุณาตรวจสอบแอปกล้อง"
                        }
                    }
                }
                OutlinedButton(
                    onClick = onCameraClick,
                    enabled = enabled,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = primary),
                ) { Text("ถ่ายรูป") }
                val onGalleryClick = remember(pickImage) {
                    {
                        try {
                            // Any image MIME type is accepted, and a launch failure such as no
                            // matching app is shown as an error.
                            pickImage.launch("image/*")
                        } catch (e: Exception) {
                            pickerError = "เปิดเลือกรูปไม่ได้"
                        }
                    }
                }
                OutlinedButton(
                    onClick = onGalleryClick,
                    enabled = enabled,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = primary),
                ) { Text("เลือกจากคลัง") }
            }
            if (uri != null) {
                // Clearing hands null to the caller, which hides this button once it passes a null
                // uri back.
                val onClearClick = remember(onSelected) { { onSelected(null) } }
                TextButton(
                    onClick = onClearClick,
                    enabled = enabled,
                    colors = ButtonDefaults.textButtonColors(contentColor = primary),
                ) { Text("เอารูปออก") }
            }
            // The message stays until the next successful gallery pick or camera capture clears
            // it.
            pickerError?.let { Text(it) }
            Text("ระบบจะย่อรูปและอัปโหลดผ่านสิทธิ์ผู้จัดการ/เจ้าของร้านของ ShopDesk")
        }
    }
}
