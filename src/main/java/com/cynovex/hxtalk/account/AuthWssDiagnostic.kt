/*
 * Immutable, validated record of one channel event that formats itself as a single space-separated
 * key=value log line.
 */
package com.cynovex.hxtalk.account

internal data class AuthWssDiagnostic(
    val channel: String,
    val phase: AuthWssPhase,
    val fault: AuthWssFault,
    val code: Int?,
    val ageMs: Long,
) {
    init {
        require(channel == "call" || channel == "text")
        // Construction throws for a code outside 100..4999 or an age over one day, so callers
        // clamp first.
        require(code == null || code in 100..4999)
        require(ageMs in 0..86_400_000L)
    }

    fun line(): String = "channel=$channel phase=${phase.name} fault=${fault.name} code=$code age_ms=$ageMs"
}
