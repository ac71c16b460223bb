/*
 * Plays the credit-alert PCM by copying it in chunks to an AndroidSpeechAudio output on an IO
 * coroutine, which then completes the output and calls onCompleted. On success, failure or
 * cancellation, the output is closed, the writer is cancelled and joined, and the buffer is
 * zeroed.
 */
package com.cynovex.hxtalk.speech

import android.util.Log
import com.cynovex.hxtalk.call.creditAlertPcm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun playCreditAlertAudio(onCompleted: () -> Unit = {}) = coroutineScope {
    val output = AndroidSpeechAudio(
        report = { frames: Long, underruns: Int ->
            Log.d("HxCreditAlert", "event=pcm_closed frames=$frames underruns=$underruns")
        },
        onStarted = { Log.d("HxCreditAlert", "event=pcm_started") },
    )
    val pcm = creditAlertPcm()
    val writer = async(Dispatchers.IO) {
        var offset = 0
        while (offset < pcm.size) {
            ensureActive()
            // A 10,000-element buffer is written as chunks of 4,096, 4,096 and 1,808.
            val size = minOf(4_096, pcm.size - offset)
            val frame = pcm.copyOfRange(offset, offset + size)
            try {
                output.write(frame, frame.size)
            } finally {
                // Wipe each chunk copy once it has been handed to the output.
                frame.fill(0)
            }
            offset += size
        }
        output.complete()
        Log.d("HxCreditAlert", "event=pcm_completed")
        onCompleted()
    }
    try {
        writer.await()
    } finally {
        output.close()
        writer.cancel()
        // Waits even when cancelled, so the buffer is zeroed only after the writer stops reading
        // it.
        withContext(NonCancellable) { writer.join() }
        pcm.fill(0)
    }
}
