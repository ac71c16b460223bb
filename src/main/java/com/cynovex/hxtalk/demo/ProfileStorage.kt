/*
 * Key-value backend for profiles; write takes values and keys to remove in one call and returns
 * whether it succeeded.
 */
package com.cynovex.hxtalk.demo

interface ProfileStorage {
    fun string(key: String, fallback: String? = null): String?
    fun boolean(key: String, fallback: Boolean): Boolean
    fun write(
        values: Map<String, Any?>,
        removed: Set<String> = emptySet(),
        synchronous: Boolean = false,
    ): Boolean
}
