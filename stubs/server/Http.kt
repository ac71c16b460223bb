/* Request and response helpers of the stub server (stand-in for the app's servers; see StubServer.kt). */
package stub.server

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/** Thrown by a handler to answer at once (refusals, auth failures). */
class Reply(val response: MockResponse) : Exception(null, null, false, false)

class Req(val raw: RecordedRequest) {
    val method: String = raw.method ?: "GET"
    val host: String = (raw.getHeader("Host") ?: "").substringBefore(':')
    private val target = raw.path ?: "/"
    /** The path with repeated slashes collapsed (the app's origins keep a trailing '/'). */
    val path: String = target.substringBefore('?').replace(Regex("/{2,}"), "/")
    val query: Map<String, String> = target.substringAfter('?', "").split('&').filter { '=' in it }
        .associate { java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val text: String by lazy { raw.body.clone().readUtf8() }
    val json: JSONObject by lazy { runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrElse { throw Reply(error(400, "bad_json")) } }
    val bearer: String? = raw.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
    fun header(name: String): String? = raw.getHeader(name)

    /** Matches "METHOD /path/{x}/..." against this request; returns the {} groups or null. */
    fun match(method: String, pattern: String): List<String>? {
        if (method != this.method) return null
        val regex = Regex(pattern.split("{}").joinToString("([^/]+)") { Regex.escape(it) })
        return regex.matchEntire(path)?.groupValues?.drop(1)
    }
}

fun json(body: JSONObject, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

fun error(code: Int, reason: String, retryAfter: Int? = null): MockResponse =
    json(JSONObject().put("error", reason), code).apply { if (retryAfter != null) setHeader("Retry-After", retryAfter) }

fun refuse(code: Int, reason: String, retryAfter: Int? = null): Nothing = throw Reply(error(code, reason, retryAfter))

/** The field, or a 400 refusal when it is missing or not a string. */
fun JSONObject.text(name: String): String = (opt(name) as? String) ?: refuse(400, "missing_$name")

fun jsonArray(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it) } }

object Ids {
    private val random = SecureRandom()
    fun uuid(): String = UUID.randomUUID().toString()
    /** 43 base64url characters, the app's credential form. */
    fun credential(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
    fun code(): String = (random.nextInt(900_000) + 100_000).toString()
    fun token(bytes: Int): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))
}

fun nowSeconds(): Long = System.currentTimeMillis() / 1000
