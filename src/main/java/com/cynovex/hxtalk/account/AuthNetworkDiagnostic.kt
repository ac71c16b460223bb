/*
 * Records the request kind, the I/O failure kind and the elapsed milliseconds, and prints only
 * those values.
 */
package com.cynovex.hxtalk.account

data class AuthNetworkDiagnostic(
    val request: AuthRequestKind,
    val io: AuthIoKind,
    val durationMs: Long,
) {
    override fun toString(): String =
        "AuthNetworkDiagnostic(request=$request$io, durationMs=$durationMs)"
}
