/*
 * Process-wide holder that forwards captured PCM buffers to the one AuthPcmUpload currently
 * enabled, and signals through requested whether any upload wants audio.
 */
package com.cynovex.hxtalk.call

import java.nio.ByteBuffer

import kotlinx.coroutines.flow.MutableStateFlow

internal object AuthPcmStore {
    @Volatile private var owner: AuthPcmUpload? = null
    val requested = MutableStateFlow(false)

    @Synchronized
    fun set(value: AuthPcmUpload, enabled: Boolean) {
        if (enabled) {
            owner = value
            requested.value = true
        } else if (owner === value) {
            requested.value = false
            owner = null
        }
    }

    fun offer(data: ByteBuffer, bits: Int, rate: Int, channels: Int, frames: Int) {
        owner?.offer(data, bits, rate, channels, frames)
    }
}
