/*
 * Forwards PCM buffers to at most one bound SpeechPcmTarget, and `requested` shows whether a
 * target is bound.
 */
package com.cynovex.hxtalk.speech

import java.nio.ByteBuffer

import kotlinx.coroutines.flow.MutableStateFlow

object SonioxPcmStore {
    @Volatile private var owner: SpeechPcmTarget? = null
    val requested = MutableStateFlow(false)

    @Synchronized internal fun bind(target: SpeechPcmTarget?) { owner = target; requested.value = target != null }
    /**
     * A release only counts if it comes from the bound target, so a stale release cannot unbind a
     * newer owner.
     */
    @Synchronized internal fun release(target: SpeechPcmTarget) { if (owner === target) { owner = null; requested.value = false } }
    fun offer(data: ByteBuffer, bits: Int, rate: Int, channels: Int, frames: Int) { owner?.offer(data, bits, rate, channels, frames) }
}
