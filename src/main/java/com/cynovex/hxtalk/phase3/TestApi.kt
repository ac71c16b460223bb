/*
 * Enrolls a device against a staging HTTP API with a one-time code, then keeps a short-lived
 * access token in memory while rotating a refresh credential that DeviceSessionStore persists.
 * Activation or an existing stored session must come first; without one, token throws
 * ApiFailure(401). A Mutex serializes activate and token so two coroutines do not rotate the same
 * credential at once. All traffic goes through post, which runs on the IO dispatcher, caps body
 * size and turns error statuses into ApiFailure.
 */
package com.cynovex.hxtalk.phase3

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class TestApi(private val store: DeviceSessionStore) {
    /**
     * Redirects are not followed, so a 3xx answer reaches post as a non-successful response and
     * becomes an ApiFailure.
     */
    val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS).build()
    private val mutex = Mutex()
    private val origin = "https://api.voicelink.example".trimEnd('/')
    private val base = "$origin/staging/v3"
    private var access = ""
    /**
     * Epoch milliseconds; the initial 0 forces the first token call to renew.
     */
    private var expiresAt = 0L
    /**
     * Starts from the stored "user" field, or empty when nothing is stored.
     */
    var identity = store.read()?.optString("user").orEmpty()
        private set

    val enrolled: Boolean get() = store.read() != null

    suspend fun activate(code: String) = mutex.withLock {
        val credential = DeviceSessionStore.credential()
        val previous = store.read()
        // The new refresh credential is stored before the server is asked to activate it.
        store.write(JSONObject().put("refresh", credential))
        val body = JSONObject().put("code", code).put("refresh", credential)
        val response = try {
            post("/activate", body)
        } catch (failure: ApiFailure) {
            // A rejected activation puts back the session that was stored before it.
            if (previous != null) store.write(previous) else store.clear()
            throw failure
        }
        identity = response.getString("user")
        store.write(JSONObject().put("refresh", credential).put("user", identity))
        acceptAccess(response)
    }

    private fun acceptAccess(response: JSONObject) {
        val user = response.getString("user")
        // Any other user value throws IllegalStateException, and in both callers that happens
        // after the store was already rewritten.
        check(user in listOf("motorola", "samsung")) { "Check failed." }
        identity = user
        access = response.getString("access_token")
        // Treat the token as expired 30 seconds early.
        expiresAt = System.currentTimeMillis() + response.getLong("expires_in") * 1000 - 30_000
    }

    suspend fun token(force: Boolean = false): String = mutex.withLock {
        if (!force && access.isNotBlank() && System.currentTimeMillis() < expiresAt) return@withLock access
        val state = store.read() ?: throw ApiFailure(401)
        val proof = state.getString("refresh")
        // A "next" left by an interrupted rotation is reused, so a retry offers the server the
        // same pending credential.
        val pending = state.optString("next").ifBlank { DeviceSessionStore.credential() }
        // Store the next credential before asking the server to rotate to it.
        store.write(state.put("next", pending))
        val body = JSONObject().put("previous", proof).put("following", pending)
        val response = try {
            post("/refresh", body)
        } catch (failure: ApiFailure) {
            // Only 401 wipes the session; other failures keep "next" stored for the next attempt.
            if (failure.status == 401) { access = ""; store.clear(); identity = "" }
            throw failure
        }
        store.write(JSONObject().put("refresh", pending).put("user", response.getString("user")))
        acceptAccess(response)
        access
    }

    suspend fun authorized(path: String, body: JSONObject): JSONObject {
        val first = token()
        return try { post(path, body, first) }
        // On 401 the request is retried once with a forced token renewal.
        catch (failure: ApiFailure) { if (failure.status == 401) post(path, body, token(true)) else throw failure }
    }

    suspend fun socketRequest(): Request {
        // The https base is switched to wss and "/events" is appended, reusing the current access
        // token.
        val ws = base.replace("https://", "wss://") + "/events"
        return Request.Builder().url(ws).header("Authorization", "Bearer ${token()}").build()
    }

    private suspend fun post(path: String, body: JSONObject, bearer: String? = null) = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(base + path).post(
            body.toString().toRequestBody("application/json".toMediaType())
        ).apply { bearer?.let { header("Authorization", "Bearer $it") } }.build()).execute().use {
            val text = it.body?.byteStream()?.use { item ->
                val out = ByteArray(16_385); var loaded = 0
                while (loaded < out.size) { val n = item.read(out, loaded, out.size - loaded); if (n < 0) break; loaded += n }
                check(loaded < out.size); String(out, 0, loaded)
            }.orEmpty()
            if (!it.isSuccessful) {
                // A non-JSON body or any detail other than "busy" or "offline" is reported as
                // "unavailable".
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrDefault("unavailable")
                throw ApiFailure(it.code, detail.takeIf { item -> item in listOf("busy", "offline") } ?: "unavailable")
            }
            JSONObject(text)
        }
    }
}
