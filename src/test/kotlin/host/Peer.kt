package host

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Another phone: a second account that signs in and acts through the server's API (the same one the
 * app uses), as the other side of a call or a conversation. Each area adds its actions as extensions.
 */
class Peer(val phone: String, val origin: String = "https://auth-pilot.voice.example") {
    val client: OkHttpClient = OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS).build()
    lateinit var account: String
    lateinit var access: String
    lateinit var device: String
    lateinit var session: String

    /** Signs in as the app does: Firebase's SMS code, then the server's exchange. */
    fun signIn(): Peer {
        val verification = post("https://firebase.voice.example/v1/verification", JSONObject().put("phone", phone))
        val code = code("sms", phone)
        val idToken = post("https://firebase.voice.example/v1/sign-in",
            JSONObject().put("verification_id", verification.getString("verification_id")).put("code", code)).getString("id_token")
        val challenge = post("$origin/auth/v1/firebase/prepare", JSONObject().put("phone", phone))
        val grant = post("$origin/auth/v1/firebase/exchange", JSONObject()
            .put("challenge_id", challenge.getString("challenge_id")).put("request_token", challenge.getString("request_token"))
            .put("id_token", idToken).put("platform", "android").put("device_kind", "phone").put("device_name", "Peer"))
        account = grant.getString("account_id"); access = grant.getString("access_token")
        device = grant.getString("device_id"); session = grant.getString("session_id")
        return this
    }

    /** An authorised request to the account API (path under /auth/v1). */
    fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        val request = Request.Builder().url("$origin/auth/v1$path").header("Authorization", "Bearer $access")
            .method(method, if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody(JSON)).build()
        return client.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "$method $path -> ${response.code} $text" }
            JSONObject(text)
        }
    }

    fun socket(path: String, listener: WebSocketListener, headers: Map<String, String> = emptyMap()): WebSocket =
        client.newWebSocket(Request.Builder().url("${origin.replaceFirst("https", "wss")}/auth/v1$path")
            .header("Authorization", "Bearer $access").apply { headers.forEach { (k, v) -> header(k, v) } }.build(), listener)

    private fun post(url: String, body: JSONObject): JSONObject =
        client.newCall(Request.Builder().url(url).post(body.toString().toRequestBody(JSON)).build()).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "POST $url -> ${response.code} $text" }
            JSONObject(text)
        }

    companion object {
        private val JSON = "application/json".toMediaType()

        /** The code the server last sent to this number or address (what its owner would read). */
        fun code(kind: String, to: String): String = OkHttpClient().newCall(
            Request.Builder().url("https://localhost:29443/host/$kind?to=" + URLEncoder.encode(to, "UTF-8")).build()
        ).execute().use { JSONObject(it.body!!.string()).optString("code") }
    }
}
