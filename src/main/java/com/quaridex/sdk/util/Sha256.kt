/*
 * Hashes a string as its UTF-8 bytes, or bytes directly, writing each digest byte as two hex
 * digits.
 */
package com.quaridex.sdk.util

import java.security.MessageDigest

/** SHA-256 digests as lower-case hex. */
object Sha256 {
    fun sha256Hex(value: String): String = sha256Hex(value.toByteArray(Charsets.UTF_8))

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
