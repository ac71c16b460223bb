/*
 * Buffers call-setup stage metadata in memory and mirrors it to an app-private file. record
 * appends at once and, after initialize, signals a conflated channel; one IO coroutine waits a
 * second, drains extra signals and rewrites the full snapshot via AtomicFile. Records made before
 * initialize reach disk with the first later write.
 */
package com.cynovex.hxtalk.account

import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import androidx.annotation.VisibleForTesting
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

object CallSetupJournal {
    @VisibleForTesting
    internal val buffer = CallSetupJournalBuffer()

    /**
     * CONFLATED holds at most one pending signal, so a burst of record calls becomes one write.
     */
    private val writes = Channel<Unit>(Channel.CONFLATED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var initialized = false

    /** Starts the durable writer once for the process. */
    @Synchronized
    fun initialize(context: Context) {
        if (initialized) return
        val file = AtomicFile(File(context.applicationContext.filesDir, FILE_NAME))
        // Set under the lock before launching, so later calls return early and only one writer
        // coroutine exists.
        initialized = true
        scope.launch {
            for (ignored in writes) {
                delay(WRITE_DELAY_MS)
                // Drops signals that arrived during the delay, avoiding an extra write of the same
                // data.
                while (writes.tryReceive().isSuccess) Unit
                var stream: FileOutputStream? = null
                try {
                    stream = file.startWrite()
                    stream.write(buffer.snapshot(System.currentTimeMillis()).toByteArray(Charsets.UTF_8))
                    file.finishWrite(stream)
                } catch (e: Exception) {
                    // failWrite discards the partial file and keeps the previous one; the loop
                    // waits for the next signal.
                    stream?.let { output -> runCatching { file.failWrite(output) } }
                }
            }
        }
    }

    /** Keeps an immediate metadata copy in memory and coalesces durable writes for up to one second. */
    fun record(
        stage: CallSetupStage,
        trace: String,
        elapsed: Long = 0L,
    ) {
        buffer.add(
            stage = stage,
            trace = trace,
            elapsed = elapsed,
            utc = System.currentTimeMillis(),
            monotonic = SystemClock.elapsedRealtime(),
        )
        if (initialized) writes.trySend(Unit)
    }

    private const val FILE_NAME = "hx-call-setup-metadata.txt"
    private const val WRITE_DELAY_MS = 1_000L
}
