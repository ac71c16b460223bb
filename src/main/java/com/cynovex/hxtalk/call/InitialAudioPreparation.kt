/*
 * Prepares audio and throws if cancelled meanwhile. It then returns wanted and available, calling
 * available only when wanted is true.
 */
package com.cynovex.hxtalk.call

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun initialMicrophonePublication(
    prepareAudio: suspend () -> Unit,
    wanted: () -> Boolean,
    available: () -> Boolean
): Boolean {
    prepareAudio()
    coroutineContext.ensureActive()
    return wanted() && available()
}
