package com.cynovex.hxtalk.speech

import android.os.SystemClock

/**
 * Monotonic milliseconds since boot, including sleep; immune to wall-clock adjustments.
 */
internal object SonioxCallSpeechClock4 : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
