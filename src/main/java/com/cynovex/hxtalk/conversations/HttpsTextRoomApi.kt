package com.cynovex.hxtalk.conversations

import com.cynovex.hxtalk.phase3.TestCalling
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Text rooms of the staging test-calling API. Paths are relative to its base, requests carry the
 * device's test-calling access token, and a 401 is retried once with a renewed token.
 */
class HttpsTextRoomApi(private val calling: TestCalling) : TextRoomApi {
    private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS).build()
    private val base = "https://api.voicelink.example/staging/v3"

    override suspend fun request(method: String, path: String, body: JSONObject?): JSONObject = try {
        send(method, path, body, calling.textRoomToken())
    } catch (failure: RoomFailure) {
        if (failure.status != 401) throw failure
        send(method, path, body, calling.textRoomToken(true))
    }

    private suspend fun send(method: String, path: String, body: JSONObject?, token: String) = withContext(Dispatchers.IO) {
        val payload = if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType())
        client.newCall(Request.Builder().url(base + path).method(method, payload)
            .header("Authorization", "Bearer $token").build()).execute().use {
            val text = it.body?.string().orEmpty()
            // A failure keeps its status; the reason is the server's detail, or unavailable.
            if (!it.isSuccessful) throw RoomFailure(it.code, runCatching { JSONObject(text).getString("detail") }.getOrDefault("unavailable"))
            JSONObject(text)
        }
    }

    override suspend fun listen(room: String, frame: (String) -> Unit, ended: (Int) -> Unit): WebSocket {
        val request = Request.Builder().url(base.replace("https://", "wss://") + "/rooms/$room/events")
            .header("Authorization", "Bearer ${calling.textRoomToken()}").build()
        return client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) = frame(text)

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = ended(code)

            // A refused handshake maps 401/403 to the matching close codes; anything else is 1013.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                ended(when (response?.code) { 401 -> 4401; 403 -> 4403; else -> 1013 })
        })
    }
}
