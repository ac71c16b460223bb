/*
 * Supplies milliseconds elapsed since boot, which keep counting through deep sleep.
 */
package com.cynovex.hxtalk.speech

import android.os.SystemClock

internal object SonioxCallSpeechClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
