/* Incoming-call part of the stub server (stand-in for the account server's call inbox, /auth/v1/calls
 * on the account origins): it follows the calls part's state (stubs/server/Calls.kt) and keeps each
 * invited account's notices (incoming when it rings, then accepted, missed on the ring timeout, or
 * cancelled) and the inviter's (rejected; reply, a quick reply's text from POST /calls/{call}/reply),
 * pushes an hx_call_alert_v1 to the invited account's devices when a call rings (stubs/server/Push.kt),
 * and answers GET /calls/inbox and POST /calls/{call}/incoming (the call as the invited account sees it,
 * with its own profile when asked). Times are the calls part's clock, in seconds.
 * See StubServer.kt. */
package stub.server

import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

object Incoming : Area {
    /** History notices (all but incoming) can be acted on (call back, message) for this long. */
    const val HISTORY_SECONDS = 7L * 24 * 3600

    class Notice(
        val id: String, val owner: String, val call: String, val peer: Account, val kind: String,
        val created: Long, val callCreated: Long, val expires: Long, val text: String? = null,
    ) {
        fun json(): JSONObject = JSONObject().put("id", id).put("call_id", call).put("peer_id", peer.id).put("kind", kind)
            .put("created_at", created).put("call_created_at", callCreated).put("expires_at", expires).apply {
                peer.displayName?.let { put("display_name", it) }
                text?.let { put("text", it) }
            }
    }

    private val notices = mutableListOf<Notice>()
    /** Each invited member's last seen state, by call and account. */
    private val states = mutableMapOf<Pair<String, String>, String>()
    private val created = mutableMapOf<String, Long>()
    /** Quick replies by replier and operation, so a retry is answered with the same notice. */
    private val replies = mutableMapOf<Pair<String, String>, Notice>()

    init { Calls.listeners += ::follow }

    override fun reset() { notices.clear(); states.clear(); created.clear(); replies.clear() }

    private fun seconds() = Calls.now() / 1000

    /** Turns each invited member's new state into a notice; a new ring is pushed to the member's devices. */
    private fun follow(call: Calls.Call) {
        val callCreated = created.getOrPut(call.id) { call.since / 1000 }
        for (member in call.members) {
            if (member.account === call.caller) continue
            val before = states.put(call.id to member.account.id, member.state)
            if (before == member.state) continue
            val kind = when (member.state) {
                "invited" -> "incoming"
                "accepted", "joined" -> "accepted".takeIf { before == "invited" }
                "rejected" -> "rejected"
                "timeout" -> "missed"
                "left" -> "cancelled".takeIf { before == "invited" }
                else -> null
            } ?: continue
            val now = seconds()
            val inviter = member.invitedBy?.let(Accounts::account) ?: call.caller
            val expires = if (kind == "incoming") member.since / 1000 + Calls.RING_SECONDS else now + HISTORY_SECONDS
            // A refusal is news for the inviter (its call was turned down); the rest for the invited.
            val notice = if (kind == "rejected") Notice(Ids.uuid(), inviter.id, call.id, member.account, kind, now, callCreated, expires)
            else Notice(Ids.uuid(), member.account.id, call.id, inviter, kind, now, callCreated, expires)
            notices += notice
            if (kind == "incoming") Push.send(member.account.id, mapOf(
                "type" to "hx_call_alert_v1", "event_id" to notice.id, "call_id" to call.id, "expires_at" to expires.toString(),
            ))
        }
    }

    override fun handle(req: Req): MockResponse? {
        if (!req.path.startsWith("/auth/v1/calls/")) return null
        req.match("GET", "/auth/v1/calls/inbox")?.let {
            val session = Accounts.session(req)
            Calls.all.forEach(::follow)
            val mine = notices.filter { it.owner == session.account.id }.takeLast(100)
            return json(JSONObject().put("account_id", session.account.id).put("session_id", session.id)
                .put("server_time", seconds()).put("notices", jsonArray(mine.map { it.json() })))
        }
        req.match("POST", "/auth/v1/calls/{}/incoming")?.let { (id) ->
            val session = Accounts.session(req)
            val me = session.account
            Calls.all.forEach(::follow)
            val call = Calls.all.firstOrNull { it.id == id && it.member(me.id) != null } ?: refuse(404, "unknown_call")
            if (req.json.length() != 0) refuse(400, "body")
            val member = call.member(me.id)!!
            val ring = notices.lastOrNull { it.owner == me.id && it.call == id && it.kind == "incoming" }
            return json(JSONObject().put("account_id", me.id).put("session_id", session.id)
                .put("created_at", member.since / 1000).put("expires_at", member.since / 1000 + Calls.RING_SECONDS)
                .put("server_time", seconds()).put("notice_id", ring?.id ?: JSONObject.NULL)
                .put("call", with(Calls) { call.json(me.id) }).apply {
                    if (req.header("X-HX-Incoming-Profile") == "1") put("own_profile", profile(session))
                })
        }
        req.match("POST", "/auth/v1/calls/{}/reply")?.let { (id) ->
            val session = Accounts.session(req)
            val me = session.account
            val call = Calls.all.firstOrNull { it.id == id } ?: refuse(404, "unknown_call")
            val member = call.member(me.id)?.takeIf { it.account !== call.caller } ?: refuse(404, "unknown_call")
            val body = req.json
            val operation = body.text("operation").takeIf { runCatching { UUID.fromString(it).toString() == it }.getOrDefault(false) }
                ?: refuse(400, "operation")
            val text = body.text("text")
            if (!validReply(text)) refuse(400, "text")
            val notice = replies[me.id to operation]?.also { if (it.call != id || it.text != text) refuse(409, "operation_reused") } ?: run {
                // A reply answers a ring: it is sent while the call rings or once it was turned down.
                if (member.state !in setOf("invited", "rejected", "timeout")) refuse(409, "not_ringing")
                val inviter = member.invitedBy?.let(Accounts::account) ?: call.caller
                val now = seconds()
                Notice(Ids.uuid(), inviter.id, id, me, "reply", now, created[id] ?: (call.since / 1000), now + HISTORY_SECONDS, text)
                    .also { notices += it; replies[me.id to operation] = it }
            }
            return json(JSONObject().put("sent", true).put("call_id", id).put("notice_id", notice.id))
        }
        return null
    }

    /** Up to 1000 code points, not blank, no control characters but newline and tab. */
    private fun validReply(text: String) = text.isNotBlank() && text.codePointCount(0, text.length) <= 1000 &&
        text.codePoints().noneMatch { Character.isISOControl(it) && it != '\n'.code && it != '\t'.code || Character.getType(it) == Character.SURROGATE.toInt() }

    /** The session's own profile, as GET /auth/v1/me gives it. */
    private fun profile(session: Session): JSONObject = JSONObject()
        .put("principal", JSONObject().put("account_id", session.account.id).put("device_id", session.device).put("session_id", session.id))
        .put("identities", jsonArray(listOfNotNull(
            JSONObject().put("kind", "phone").put("value", session.account.phone),
            session.account.email?.let { JSONObject().put("kind", "email").put("value", it) },
        )))
        .apply { session.account.displayName?.let { put("display_name", it) } }
}
