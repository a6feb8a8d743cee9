/*
 * Keeps the pos_session_id cookie value encrypted with an AES-256 key from the Android keystore,
 * stored as the Base64 IV and ciphertext joined by a colon. save validates the cookie and stores
 * its value with an absolute expiry. restore turns that back into a cookie string carrying the
 * remaining Max-Age. Invalid, expired or undecryptable entries are cleared.
 */
package com.zenlelix.pos.next.core.webpos

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.net.HttpCookie
import java.security.KeyStore
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONObject

/** AES-GCM encrypted persistence of the POS session cookie. */
internal class SecurePosSessionCookieStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("native_pos_session_v1", Context.MODE_PRIVATE)
    private val alias = "zenlelix_native_session_aes_v1"
    private val cookieName = "pos_session_id"

    /**
     * Reuses the keystore key under alias and generates a key for GCM use only on first use. Blobs
     * encrypted under a key that no longer exists fail to decrypt, and restore then clears them.
     */
    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    fun save(setCookieHeaders: List<String>) {
        for (header in setCookieHeaders) {
            val parsed = runCatching { HttpCookie.parse(header) }.getOrNull()
                ?.firstOrNull { it.name == cookieName } ?: continue
            val value = parsed.value.trim()
            val maxAge = parsed.maxAge
            // A zero or negative Max-Age, a non-canonical value or a failed parse
            // (getOrDefault(true)) clears the stored cookie. Later headers in the list are still
            // processed.
            if (maxAge <= 0L || runCatching { UUID.fromString(value).toString() != value }.getOrDefault(true)) {
                clear()
                continue
            }
            // The lifetime is capped at 72 hours, so a Max-Age of 400000 becomes 259200 s, and the
            // expiry is now plus 259,200,000 ms.
            val expiry = System.currentTimeMillis() + minOf(maxAge, 72L * 60L * 60L) * 1000L
            val payload = JSONObject().put("value", value).put("expires_at", expiry).toString()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the cipher generates one. It is stored beside the ciphertext
            // because decryption needs it.
            cipher.init(Cipher.ENCRYPT_MODE, key())
            val encrypted = cipher.doFinal(payload.toByteArray(Charsets.UTF_8))
            prefs.edit().putString(
                "encrypted",
                Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP),
            ).apply()
        }
    }

    fun restore(): String? = runCatching {
        val stored = prefs.getString("encrypted", null) ?: return null
        val pieces = stored.split(':', limit = 2)
        if (pieces.size != 2) return clear().let { null }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, Base64.decode(pieces[0], Base64.NO_WRAP)),
        )
        val json = cipher.doFinal(Base64.decode(pieces[1], Base64.NO_WRAP)).toString(Charsets.UTF_8)
        val parsed = JSONObject(json)
        // ttl counts the whole seconds left: an expiry 10,500 ms ahead gives 10, and 0 or less
        // clears the entry.
        val ttl = (parsed.getLong("expires_at") - System.currentTimeMillis()) / 1000L
        val value = parsed.getString("value")
        if (ttl <= 0L || UUID.fromString(value).toString() != value) return clear().let { null }
        "$cookieName=$value; Path=/; Secure; HttpOnly; Max-Age=$ttl"
    }.getOrElse {
        clear()
        null
    }

    fun clear() {
        prefs.edit().remove("encrypted").apply()
    }
}
