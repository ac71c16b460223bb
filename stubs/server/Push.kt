/* Push part of the stub server (stand-in for the account server's push-device registry and for the
 * push service, Firebase Cloud Messaging, that carries its data messages to a device): PUT/DELETE
 * /auth/v1/calls/push-device keeps one messaging token per session (a token names one installation, so
 * it belongs to the session that registered it last). Push.send(account, data) queues a data message
 * for each live session of the account that has a device, adding that session's account_id and
 * session_id; the host hands a device's queue to the app's messaging service (take). See StubServer.kt. */
package stub.server

import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

object Push : Area {
    /** Messaging tokens by session id. */
    private val devices = mutableMapOf<String, String>()
    /** Data messages waiting for delivery, by token. */
    private val queues = mutableMapOf<String, MutableList<Map<String, String>>>()

    override fun reset() { devices.clear(); queues.clear() }

    /** Queues [data] for every registered device of [account] (other areas call this). */
    fun send(account: String, data: Map<String, String>) {
        Accounts.sessions.filter { !it.revoked && it.account.id == account }.forEach { session ->
            val token = devices[session.id] ?: return@forEach
            queues.getOrPut(token) { mutableListOf() } += data + mapOf("account_id" to account, "session_id" to session.id)
        }
    }

    /** The messages waiting for this token, handed over once (the push service delivering them). */
    fun take(token: String): List<Map<String, String>> = queues.remove(token).orEmpty()

    /** The token the session registered, if any. */
    fun device(session: String): String? = devices[session]

    override fun handle(req: Req): MockResponse? {
        if (req.match("PUT", "/auth/v1/calls/push-device") == null && req.match("DELETE", "/auth/v1/calls/push-device") == null) return null
        val session = Accounts.session(req)
        if (req.method == "DELETE") {
            devices.remove(session.id)
            return json(JSONObject().put("unregistered", true))
        }
        val token = req.json.text("token")
        // Only a token that the messaging service issued can be reached.
        if (token !in Firebase.messagingTokens.values) refuse(400, "token")
        devices.entries.removeIf { it.value == token }
        devices[session.id] = token
        return json(JSONObject().put("registered", true))
    }
}
