/*
 * Decodes the whole byte array into an Android Bitmap.
 */
package com.zenlelix.pos.next.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Returns null when the bytes aren't a decodable image.
 */
internal suspend fun decodeQrBitmap(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
