/*
 * Records timestamped diagnostics for one channel, measuring age from construction with an
 * injectable millisecond clock and sink. cancel sets a flag before recording, so any later failure
 * is classified as LOCAL_CANCEL.
 */
package com.cynovex.hxtalk.account

import android.util.Log

internal class AuthWssTrace(
    private val channel: String,
    private val now: () -> Long = { System.nanoTime() / 1_000_000L },
    private val sink: (AuthWssDiagnostic) -> Unit = { diagnostic ->
        runCatching { Log.d("HxAuthWssFault", diagnostic.line()) }
    },
) {
    private val started = now()

    @Volatile
    private var locallyCancelled = false

    fun cancel() {
        locallyCancelled = true
        record(AuthWssPhase.LOCAL_CANCEL, AuthWssFault.LOCAL_CANCEL)
    }

    fun record(phase: AuthWssPhase, fault: AuthWssFault = AuthWssFault.NONE, code: Int? = null) {
        // Out-of-range codes become null instead of failing AuthWssDiagnostic's checks.
        val validCode = code?.takeIf { it in 100..4999 }
        // Clamping keeps age valid, e.g. a clock reading before start yields 0 rather than an
        // exception.
        val age = (now() - started).coerceIn(0L, 86_400_000L)
        sink(AuthWssDiagnostic(channel, phase, fault, validCode, age))
    }

    fun failure(error: Throwable, code: Int? = null) {
        record(AuthWssPhase.FAILURE, authWssFault(error, code, locallyCancelled), code)
    }
}
