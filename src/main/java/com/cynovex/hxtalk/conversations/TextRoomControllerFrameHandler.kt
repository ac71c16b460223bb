/*
 * Parses raw socket frames under the mutex, skipping stale epochs or hidden views, and traces any
 * failure.
 */
package com.cynovex.hxtalk.conversations

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

private suspend fun TextRoomController.frame(epoch: Int, raw: String) = mutex.withLock {
    if (epoch != generation || !visible) return@withLock
    safely {
        try {
            frame(JSONObject(raw))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            trace(TextRoomPhase.FRAME, textRoomFault(error)); throw error
        }
    }
}
