/*
 * Grants a build id once: only a positive id above the stored value, and only if storing it
 * succeeds.
 */
package com.cynovex.hxtalk.call

object MicrophoneProbePermit {
    fun consume(
        id: Long,
        read: () -> Long,
        write: (Long) -> Boolean,
    ): Boolean {
        if (id <= 0) return false
        return runCatching {
            // With 5 stored, id 6 is written and returns true, while 5 returns false. A negative
            // stored value counts as 0, and any exception yields false.
            id > read().coerceAtLeast(0) && write(id)
        }.getOrDefault(false)
    }
}
