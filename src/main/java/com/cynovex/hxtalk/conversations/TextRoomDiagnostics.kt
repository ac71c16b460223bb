/*
 * Keeps a bounded in-memory trace of text-room phases and copies each entry to the debug log.
 * Record and snapshot synchronize on the same instance, so a snapshot never sees a half-added row.
 */
package com.cynovex.hxtalk.conversations

import android.util.Log

internal class TextRoomDiagnostics(private val now: () -> Long) {
    private val rows = ArrayDeque<TextRoomTrace>()

    @Synchronized
    fun record(
        phase: TextRoomPhase,
        fault: TextRoomFault = TextRoomFault.NONE,
        code: Int? = null,
        durationMs: Long = 0,
        waitMs: Long = 0,
        online: Boolean,
        socketReady: Boolean,
        roomConfirmed: Boolean,
    ) {
        // Clock readings are clamped to zero or above, and duration and wait to 0–120000 ms, so
        // 150000 becomes 120000.
        val row = TextRoomTrace(
            phase,
            fault,
            code,
            now().coerceAtLeast(0),
            durationMs.coerceIn(0, 120_000),
            waitMs.coerceIn(0, 120_000),
            online,
            socketReady,
            roomConfirmed,
        )
        // Drops the oldest row first, so the trace never holds more than 128 rows.
        if (rows.size == 128) rows.removeFirst()
        rows.addLast(row)
        // A failing log call is swallowed, so the row stays recorded.
        runCatching {
            Log.d(
                "HxTextRoom",
                "phase=${row.phase} fault=${row.fault} code=${row.code} elapsed_ms=${row.elapsedMs} " +
                    "duration_ms=${row.durationMs} wait_ms=${row.waitMs} online=${row.online} " +
                    "socket_ready=${row.socketReady} room_confirmed=${row.roomConfirmed}",
            )
        }
    }

    @Synchronized
    fun snapshot(): List<TextRoomTrace> = rows.toList()
}
