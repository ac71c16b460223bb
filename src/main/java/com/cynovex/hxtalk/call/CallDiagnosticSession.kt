/*
 * Receives room events, route kinds and focus change codes for one call's diagnostics until
 * closed.
 */
package com.cynovex.hxtalk.call

import io.livekit.android.events.RoomEvent

interface CallDiagnosticSession {
    fun roomEvent(event: RoomEvent)
    fun routeChanged(kind: AudioDeviceKind?)
    fun focus(change: Int)
    fun close()
}
