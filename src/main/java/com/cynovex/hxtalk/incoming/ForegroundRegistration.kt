/*
 * Runs IncomingRuntime.foreground for a user and mode, returning any thrown exception as a failed
 * Result instead of throwing.
 */
package com.cynovex.hxtalk.incoming

import android.content.Context
import com.cynovex.hxtalk.demo.ParticipationMode

internal suspend fun runForegroundRegistration(
    context: Context,
    user: String,
    mode: ParticipationMode,
): Result<Unit> = runCatching {
    IncomingRuntime.foreground(context, user, mode)
}
