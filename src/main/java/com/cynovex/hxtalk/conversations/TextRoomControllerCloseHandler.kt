/*
 * Reacts to a socket close under the mutex: a stale epoch is ignored; otherwise the socket stops,
 * busy clears and the close code picks the recorded fault.
 */
package com.cynovex.hxtalk.conversations

import kotlinx.coroutines.sync.withLock

private suspend fun TextRoomController.closed(epoch: Int, code: Int, roomId: String) = mutex.withLock {
    // A close from a superseded socket generation must not touch current state.
    if (epoch != generation) return@withLock
    stopSocket(); m.value = m.value.copy(busy = false)
    if (code == 4401) safely { request("GET", "/rooms/$roomId") }
    trace(
        TextRoomPhase.CONNECT,
        if (code in setOf(4401, 4403)) TextRoomFault.AUTHORIZATION else TextRoomFault.NETWORK,
        code
    )
    if (code == 4400) m.value = m.value.copy(
        updateRequired = true,
        notice = "Neočekivan protokol poruka. Potrebna je provjera verzija."
    )
}
