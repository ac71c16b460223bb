/*
 * send takes an allowed predicate and returns a Boolean; cancel is separate.
 */
package com.cynovex.hxtalk.call

interface SegmentSender {
    fun cancel()
    suspend fun send(segment: WavSegment, allowed: () -> Boolean): Boolean
}
