package com.cynovex.hxtalk.incoming

import android.content.Context
import com.cynovex.hxtalk.demo.ParticipationMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Never returns normally while the scope is active; cancel the scope to stop it.
 */
internal suspend fun CoroutineScope.keepIncomingRegistered(
    context: Context,
    origin: String,
    user: String,
    mode: ParticipationMode,
) {
    // A failed foreground registration is ignored; registration continues regardless.
    withContext(Dispatchers.IO) {
        runForegroundRegistration(context, user, mode)
    }

    IncomingRuntime.register(context, origin, user)

    // Refresh the registration every 15 seconds while the scope stays active.
    while (isActive) {
        // The first refresh runs right after register, without a 15-second wait.
        IncomingRuntime.refresh(context, origin, user)
        // delay is cancellable, so cancelling the scope ends the wait at once.
        delay(15000L)
    }
}
