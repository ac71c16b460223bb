/*
 * Keeps an epoch counter that rises each time observe sees a token whose SHA-256 digest differs
 * from the last one, and clears SttBindingStore on each change. Only the digest is stored.
 */
package com.cynovex.hxtalk.call

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object SttAuthEpoch {
    private var marker: ByteArray? = null
    @Volatile var current: Long = 0
        private set

    // Bumps the epoch whenever the token's digest changes.
    @Synchronized
    @Throws(NoSuchAlgorithmException::class)
    fun observe(token: String): Long {
        val next = MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
        // The first call always moves current from 0 to 1, and any replaced or unused digest is
        // zeroed.
        if (marker == null || !marker.contentEquals(next)) {
            marker?.fill(0)
            marker = next
            current++
            SttBindingStore.set(null)
        } else next.fill(0)
        return current
    }
}
