/*
 * Adapts AuthHttps.speechSocket to a plain function type. Access, user id, API key and listener
 * are passed through unchanged to open the speech WebSocket.
 */
package com.cynovex.hxtalk.speech

import com.cynovex.hxtalk.account.AuthHttps

import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal class SonioxCallSpeechSocket(
    private val auth: AuthHttps,
) : (String, String, String, WebSocketListener) -> WebSocket {
    override fun invoke(
        access: String,
        userId: String,
        apiKey: String,
        listener: WebSocketListener,
    ): WebSocket = auth.speechSocket(access, userId, apiKey, listener)
}
