/*
 * Encrypts and decrypts strings with one DES key, built when the object is first used. encrypt's
 * Base64 output, without line breaks, is the form decrypt expects.
 */
package com.velnozo.dolphindict.helper

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

/**
 * DES encryption of the stored credentials, as Base64 text.
 */
object DesHelper {

    private val key = SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec("d0lph1nD".toByteArray()))

    fun encrypt(text: String): String {
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    /**
     * Null passes through as null. A new Cipher is made on each call because a Cipher holds state
     * between init and doFinal.
     */
    fun decrypt(text: String?): String? {
        if (text == null) return null
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key)
        return String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)))
    }
}
