/*
 * Suspends until done completes, then always returns true.
 */
package com.cynovex.hxtalk.speech

import kotlinx.coroutines.CompletableDeferred

internal suspend fun SonioxCallSpeech.sonioxAwaitDone(
    done: CompletableDeferred<Unit>,
): Boolean {
    done.await()
    return true
}
