/*
 * Holds a server URL and token; toString prints neither value.
 */
package com.cynovex.hxtalk.call

class RoomAccess(
    val serverUrl: String,
    val participantToken: String,
) {
    override fun toString(): String = "RoomAccess(REDACTED)"
}
