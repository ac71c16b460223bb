/*
 * Remembers the decoding of the last ciphertext so that reading unchanged data skips decode; reads
 * and clears are synchronized.
 */
package com.cynovex.hxtalk.account

class AuthRecordCache {
    private var ciphertext: String? = null
    private var value: SavedAuth? = null

    @Synchronized
    fun read(encoded: String?, decode: (String) -> SavedAuth?): SavedAuth? {
        if (encoded == null) {
            clear()
            return null
        }
        // A null result from decode is cached as well, so the same undecodable ciphertext is not
        // decoded again.
        if (encoded == ciphertext) return value
        // Clearing first leaves the cache empty if decode throws.
        clear()
        val decoded = decode(encoded)
        ciphertext = encoded
        value = decoded
        return decoded
    }

    @Synchronized fun clear() {
        ciphertext = null
        value = null
    }

    override fun toString(): String = "AuthRecordCache(redacted)"
}
