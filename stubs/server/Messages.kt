/* Direct-message part of the stub server (stand-in for the account server's messages outside calls,
 * /auth/v1/messages on the account origins): contact authorisation by phone, sending (idempotent per
 * operation), own message statuses, the recipient's inbox, its delivery acks and read receipts. A
 * message reaches the other account through its inbox (the app's inbox worker), which a push hint to
 * the recipient's registered devices (Push) asks it to fetch. See StubServer.kt. */
package stub.server

import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

object Messages : Area {
    const val PAGE = 20

    class Message(val id: String, val sender: Account, val recipient: Account, val text: String, val created: Long, val sequence: Long) {
        /** SENT until the recipient's inbox acks it (DELIVERED), then READ once the recipient reads it. */
        var status = "SENT"
        fun json(): JSONObject = JSONObject().put("id", id).put("sender", sender.id).put("recipient", recipient.id)
            .put("text", text).put("created_at", created).put("sequence", sequence).apply {
                sender.displayName?.let { put("sender_name", it) }
                recipient.displayName?.let { put("recipient_name", it) }
            }
    }

    val messages = mutableListOf<Message>()
    /** Sent messages by sender and operation, so a retried send is answered with the same message. */
    private val operations = mutableMapOf<Pair<String, String>, Message>()

    override fun reset() { messages.clear(); operations.clear() }

    private fun uuid(value: String?): String? = value?.takeIf { runCatching { UUID.fromString(it).toString() == it }.getOrDefault(false) }

    private fun validText(text: String) = text.isNotBlank() && text.codePointCount(0, text.length) <= 4000 &&
        text.none { it.code < 0x20 && it !in "\n\r\t" }

    /** The request's ids (1 to 50 distinct UUIDs), each naming a message that [mine] accepts, or a refusal. */
    private fun chosen(body: JSONObject, mine: (Message) -> Boolean): List<Message> {
        val ids = body.optJSONArray("ids") ?: refuse(400, "missing_ids")
        if (ids.length() !in 1..50) refuse(400, "ids")
        val values = (0 until ids.length()).map { uuid(ids.opt(it) as? String) ?: refuse(400, "ids") }
        if (values.distinct().size != values.size) refuse(400, "ids")
        return values.map { id -> messages.firstOrNull { it.id == id && mine(it) } ?: refuse(404, "unknown_message") }
    }

    override fun handle(req: Req): MockResponse? {
        if (!req.path.startsWith("/auth/v1/messages")) return null
        val session = Accounts.session(req)
        val me = session.account
        val body = req.json
        fun peer(): Account {
            val id = uuid(body.text("peer")) ?: refuse(400, "peer")
            return Accounts.account(id)?.takeIf { it !== me } ?: refuse(404, "unknown_peer")
        }
        req.match("POST", "/auth/v1/messages/contact")?.let {
            val peer = peer()
            if (body.text("phone") != peer.phone) refuse(403, "not_authorized")
            return json(JSONObject().put("authorized", true).put("peer", peer.id))
        }
        req.match("POST", "/auth/v1/messages")?.let {
            val peer = peer()
            val text = body.text("text")
            if (!validText(text)) refuse(400, "text")
            val operation = uuid(body.text("operation")) ?: refuse(400, "operation")
            val message = operations[me.id to operation]?.also {
                if (it.recipient !== peer || it.text != text) refuse(409, "operation_reused")
            } ?: Message(
                Ids.uuid(), me, peer, text, nowSeconds(),
                messages.count { setOf(it.sender, it.recipient) == setOf(me, peer) } + 1L,
            ).also {
                messages += it
                operations[me.id to operation] = it
                // A hint to the recipient's devices; the message itself comes through its inbox.
                Push.send(peer.id, mapOf("type" to "hx_direct_message_v1", "event_id" to it.id))
            }
            return json(JSONObject().put("accepted", true).put("message", message.json()))
        }
        req.match("POST", "/auth/v1/messages/status")?.let {
            val statuses = chosen(body) { it.sender === me }.map { JSONObject().put("id", it.id).put("status", it.status) }
            return json(JSONObject().put("statuses", jsonArray(statuses)))
        }
        req.match("GET", "/auth/v1/messages/inbox")?.let {
            val waiting = messages.filter { it.recipient === me && it.status == "SENT" }
            return json(JSONObject().put("account_id", me.id).put("session_id", session.id)
                .put("messages", JSONArray(waiting.take(PAGE).map { it.json() })).put("more", waiting.size > PAGE))
        }
        req.match("POST", "/auth/v1/messages/ack")?.let {
            chosen(body) { it.recipient === me }.forEach { if (it.status == "SENT") it.status = "DELIVERED" }
            return json(JSONObject().put("received", true))
        }
        req.match("POST", "/auth/v1/messages/read")?.let {
            chosen(body) { it.recipient === me }.forEach { it.status = "READ" }
            return json(JSONObject().put("read", true))
        }
        return null
    }
}
