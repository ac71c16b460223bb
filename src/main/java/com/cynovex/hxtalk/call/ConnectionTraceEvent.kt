/*
 * One connection phase with UTC time, elapsed milliseconds, optional room tag and reason.
 */
package com.cynovex.hxtalk.call

internal data class ConnectionTraceEvent(
    val phase: String,
    val utc: String,
    val elapsedMs: Long,
    val roomTag: String?,
    val reason: String?,
)
