/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS5 padding, carrying ciphertext as
 * single-line Base64. Both directions build the key from a string seed through deriveKey and use
 * the same shared iv, so text encrypted with a seed decrypts only with a seed whose first 16 bytes
 * match. Null or empty input is returned unchanged and never reaches the cipher.
 */
package com.sendbird.android

import android.text.TextUtils
import android.util.Base64
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesCipher {
    /**
     * A 16-byte iv, the AES block size, shared by encrypt and decrypt so that both sides of a
     * round trip agree.
     */
    private val iv = ByteArray(16)

    /**
     * Returns null for a null or empty seed. Otherwise it copies at most 16 bytes of the seed's
     * UTF-8 encoding into a 16-byte AES-128 key. A 20-byte seed keeps only its first 16 bytes, so
     * seeds that differ only after byte 16 give the same key.
     */
    private fun deriveKey(seed: String?): Key? {
        if (seed == null || TextUtils.isEmpty(seed)) return null

        val raw = ByteArray(16)
        val bytes = seed.toByteArray()
        System.arraycopy(bytes, 0, raw, 0, minOf(raw.size, bytes.size))

        return SecretKeySpec(raw, "AES")
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decrypt(seed: String?, encrypted: String?): String? {
        if (encrypted == null || TextUtils.isEmpty(encrypted)) return encrypted

        val key = deriveKey(seed)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
        // The Base64 text is decoded first, and doFinal then strips the PKCS5 padding that encrypt
        // added.
        val original = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP))

        // Kotlin's String(ByteArray) decodes UTF-8, which matches the toByteArray() call in
        // encrypt.
        return String(original)
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encrypt(key: String, cleartext: String?): String? {
        if (cleartext == null || TextUtils.isEmpty(cleartext)) return cleartext

        val secretKey = deriveKey(key)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(iv))
        // PKCS5 always pads up to the next whole block. A 5-byte text gives 16 bytes of ciphertext
        // and 24 Base64 characters, while a 16-byte text gives 32 bytes and 44 characters.
        val encrypted = cipher.doFinal(cleartext.toByteArray())
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }
}
