/*
 * Defines the server access a text room needs: a websocket listener that delivers text frames and
 * reports an Int when it ends, generic JSON requests, and optional hooks whose defaults return
 * null or false.
 */
package com.cynovex.hxtalk.conversations

import com.cynovex.hxtalk.account.AuthFailure
import okhttp3.WebSocket
import org.json.JSONObject

interface TextRoomApi {
    suspend fun listen(
        room: String,
        frame: (String) -> Unit,
        ended: (Int) -> Unit,
    ): WebSocket
    suspend fun request(method: String, path: String, body: JSONObject? = null): JSONObject
    suspend fun mockSessionEpoch(): Long? = null
    suspend fun refreshBoundRoom(room: String): JSONObject? = null

    /**
     * Implementations may throw AuthFailure while checking whether a socket needs renewal; the
     * default never asks for it.
     */
    @Throws(AuthFailure::class)
    suspend fun socketRenewalRequired(socket: WebSocket): Boolean = false
}
