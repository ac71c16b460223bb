/*
 * Reports call-setup stages both to CallSetupJournal and to logcat, naming each call by a short
 * hashed trace instead of its raw id.
 */
package com.cynovex.hxtalk.account

import android.util.Log
import java.security.MessageDigest

internal object CallSetupTiming {
    // Only call ids accepted by authUuid are hashed; anything else is reported as "none".
    fun trace(call: String?): String = call
        ?.takeIf { runCatching { authUuid(it) }.isSuccess }
        ?.let {
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
        }?.take(6)?.joinToString("") { "%02x".format(it) } ?: "none"

    fun mark(stage: CallSetupStage, call: String? = null, elapsedMs: Long? = null) {
        // A missing duration is logged as 0, and any other value is clamped to one day.
        val elapsed = elapsedMs?.coerceIn(0L, 86_400_000L) ?: 0L
        // Failures here and in the log call are swallowed, so mark never throws.
        runCatching { CallSetupJournal.record(stage, trace(call), elapsed) }
        runCatching {
            Log.d(
                "HxCallSetup",
                "event=${stage.name} trace=${trace(call)} " +
                    "elapsed_ms=$elapsed utc_ms=${System.currentTimeMillis()}",
            )
        }
    }
}
