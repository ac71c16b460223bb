/*
 * Turns readiness snapshots into one-line log strings, and returns null when nothing should be
 * written. Each instance keeps state for one trace at a time: the current trace, the last snapshot
 * logged and a count of lines emitted. A snapshot with a different trace resets that state, so
 * repeats are suppressed and at most 64 lines come out per trace.
 */
package com.cynovex.hxtalk.ui

class PreparationReadinessLog {
    private var trace: String? = null
    private var last: PreparationReadinessSnapshot? = null
    private var emitted = 0

    fun next(
        value: PreparationReadinessSnapshot,
        elapsedMs: Long,
        utcMs: Long,
    ): String? {
        // The trace is either "none" or twelve lowercase hex digits; anything
        // else must not be echoed to logcat.
        if (value.trace != "none" && !value.trace.matches(Regex("[0-9a-f]{12}"))) {
            return null
        }
        // Both times must be non-negative and below 2^53, so a negative elapsedMs yields null.
        if (elapsedMs !in 0 until 9_007_199_254_740_992L ||
            utcMs !in 0 until 9_007_199_254_740_992L
        ) return null
        // Without a trace, only held calls are logged.
        if (value.trace == "none" && !value.held) return null

        // Switching trace, for example from "none" to a hex trace, clears the last snapshot and
        // restarts the count at zero.
        if (trace != value.trace) {
            trace = value.trace
            last = null
            emitted = 0
        }
        // Data class equality compares every field, so an unchanged snapshot is skipped; the 65th
        // distinct snapshot for one trace returns null.
        if (value == last || emitted >= 64) return null
        last = value
        emitted += 1
        return "call_trace=${value.trace} " +
            "phase=${value.phase.name} " +
            "media=${value.media.name} " +
            "held=${value.held} " +
            "ending=${value.ending} " +
            "terminal=${value.terminal} " +
            "authorized=${value.authorized} " +
            "mic_busy=${value.microphoneBusy} " +
            "mic_on=${value.microphoneOn} " +
            "expected_on=${value.expectedOn ?: "none"} " +
            "audio_paused=${value.audioPaused} " +
            "signal_paused=${value.signalPaused} " +
            "error=${value.error?.name ?: "none"} " +
            "ready=${value.ready} elapsed_ms=$elapsedMs utc_ms=$utcMs"
    }
}
