package com.alroro.dinotv

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the cloud backup with the user's backup passcode: AES-256-GCM under a key
 * derived from the passcode and the backup's salt (PBKDF2-HMAC-SHA256). An encrypted
 * payload reads "enc1:<iv>:<ciphertext>" in Base64; anything else is a plain JSON backup.
 */
object SyncCrypto {

    private const val PREFS = "dino_tv_sync_crypto"
    private const val KEY_PASSCODE = "passcode"
    private const val PREFIX = "enc1:"
    private const val ITERATIONS = 120_000

    fun savePasscode(context: Context, passcode: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PASSCODE, passcode).apply()
    }

    fun storedPasscode(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PASSCODE, null)

    fun clearPasscode(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_PASSCODE).apply()
    }

    fun newSalt(): String = b64(ByteArray(16).also { SecureRandom().nextBytes(it) })

    fun isEncrypted(payload: String): Boolean = payload.startsWith(PREFIX)

    fun encrypt(plain: String, passcode: String, salt: String): String {
        // A fresh 12-byte IV per upload; GCM appends a 128-bit tag that decrypt checks.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(passcode, salt), GCMParameterSpec(128, iv))
        return PREFIX + b64(iv) + ":" + b64(cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    /** Null when the passcode (or salt) is wrong, or the payload was altered or isn't ours. */
    fun decrypt(payload: String, passcode: String, salt: String): String? {
        if (!isEncrypted(payload)) return null
        val parts = payload.removePrefix(PREFIX).split(":")
        if (parts.size != 2) return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(passcode, salt), GCMParameterSpec(128, unb64(parts[0])))
            String(cipher.doFinal(unb64(parts[1])), Charsets.UTF_8)
        } catch (e: AEADBadTagException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun key(passcode: String, salt: String): SecretKeySpec {
        val spec = PBEKeySpec(passcode.toCharArray(), unb64(salt), ITERATIONS, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(bytes, "AES")
    }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun unb64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)
}
