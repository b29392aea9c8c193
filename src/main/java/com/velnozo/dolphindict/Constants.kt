/*
 * Holds the app's static helpers; md5 hashes a string to lower-case hex.
 */
package com.velnozo.dolphindict

import java.security.MessageDigest

/**
 * App-wide helpers.
 */
class Constants {
    companion object {
        /**
         * Lower-case hex MD5 of the UTF-8 text; the key of device and third-party logins.
         */
        fun md5(s: String): String {
            // Each byte prints as two hex digits, and a negative byte prints unsigned (-1 gives
            // "ff"), so the result is always 32 characters.
            return MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }
}
