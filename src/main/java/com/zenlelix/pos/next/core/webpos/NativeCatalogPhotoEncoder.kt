package com.zenlelix.pos.next.core.webpos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

/**
 * Shrinks a picked or captured product photo to a display JPEG (longest side at most 1280 px) and
 * a thumbnail JPEG (at most 360 px). Images are only shrunk, never enlarged. Blocking: call it off
 * the main thread.
 */
internal object NativeCatalogPhotoEncoder {
    private const val DISPLAY_EDGE = 1280
    private const val THUMBNAIL_EDGE = 360

    fun encode(context: Context, uri: Uri): NativeEncodedCatalogPhoto {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "product_photo_unreadable" }
        // Power-of-two sampling keeps the decoded bitmap near the display size instead of the
        // camera's full resolution.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= DISPLAY_EDGE) sample *= 2
        val source = context.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            ?: throw IllegalArgumentException("product_photo_unreadable")
        val display = scaled(source, DISPLAY_EDGE)
        val thumbnail = scaled(source, THUMBNAIL_EDGE)
        try {
            return NativeEncodedCatalogPhoto(
                display = jpeg(display, 82),
                displayWidth = display.width,
                displayHeight = display.height,
                thumbnail = jpeg(thumbnail, 78),
                thumbnailWidth = thumbnail.width,
                thumbnailHeight = thumbnail.height,
            )
        } finally {
            if (display !== source) display.recycle()
            if (thumbnail !== source) thumbnail.recycle()
            source.recycle()
        }
    }

    private fun scaled(bitmap: Bitmap, edge: Int): Bitmap {
        val ratio = minOf(edge.toFloat() / maxOf(bitmap.width, bitmap.height).coerceAtLeast(1), 1f)
        val width = (bitmap.width * ratio).toInt().coerceAtLeast(1)
        val height = (bitmap.height * ratio).toInt().coerceAtLeast(1)
        return if (width == bitmap.width && height == bitmap.height) bitmap else Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    private fun jpeg(bitmap: Bitmap, quality: Int): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
}
