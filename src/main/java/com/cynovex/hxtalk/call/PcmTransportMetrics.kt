/*
 * Plain holder of five transport counters; nothing here computes or checks them.
 */
package com.cynovex.hxtalk.call

data class PcmTransportMetrics(
    val uploaded: Long,
    val lostFrames: Long,
    val lostSegments: Long,
    val queued: Long,
    val peakQueued: Long,
)
